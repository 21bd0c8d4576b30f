/*
 * Entry screen that offers two ways to add a child: creating a new one or going to the invitation
 * screen. On creation it wires both rows as click targets and fetches the invitation count, which
 * shows as a badge on the invitation row. The invitation screen is started for a result, and a
 * RESULT_OK return fetches the count again so the badge matches what was handled there.
 */
package com.dortaria.backhome.parent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;

import timber.log.Timber;

public class AddBabyActivity extends BaseAppActivity {
    private static final String TAG = "AddBabyActivity";

    /**
     * Request code for the invitation screen; onActivityResult matches it to decide whether to
     * refresh the badge.
     */
    private static final int REQUEST_CODE_INVITATION = 100;

    private View addNewBabyLayout;
    private View invitationLayout;
    private TextView invitationCountView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_baby;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
        // Runs after initViews so invitationCountView already exists when the response callback
        // touches it.
        loadInviteCount();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_add_new_title));
        addNewBabyLayout = findViewById(R.id.rl_add_new_baby);
        invitationLayout = findViewById(R.id.rl_add_new_baby_invitation);
        invitationCountView = (TextView) findViewById(R.id.tv_new_invitation);
        // The badge starts hidden and becomes visible only when the server reports a positive
        // count.
        invitationCountView.setVisibility(View.GONE);
    }

    private void setListeners() {
        addNewBabyLayout.setOnClickListener(this);
        invitationLayout.setOnClickListener(this);
    }

    private void loadInviteCount() {
        // The loading dialog is dismissed in both the success and the error callback, so either
        // outcome of the request closes it.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class)
                .getBabyInviteCount(GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(result -> {
                    LoadDialog.dismiss();
                    if (result != null) {
                        int count = result.count;
                        if (count > 0) {
                            invitationCountView.setVisibility(View.VISIBLE);
                            // Caps the badge at two characters: a count of 3 shows "3", 9 shows
                            // "9", and 10 or more shows "9+".
                            String desc = (count < 10) ? String.valueOf(count) : "9+";
                            invitationCountView.setText(desc);
                        } else {
                            invitationCountView.setVisibility(View.GONE);
                        }
                    } else {
                        invitationCountView.setVisibility(View.GONE);
                    }
                }, throwable -> {
                    // On failure the badge keeps whatever visibility it had before this request.
                    Timber.tag(TAG).e(throwable, "onError: ");
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_add_new_baby:
                startActivity(new Intent(this, AddNewBabyActivity.class));
                break;
            case R.id.rl_add_new_baby_invitation:
                AddNewBabyInvitationActivity.start(this, REQUEST_CODE_INVITATION);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the invitation screen refreshes the count; any other
        // result code leaves the badge as it is.
        if (requestCode == REQUEST_CODE_INVITATION && resultCode == RESULT_OK) {
            loadInviteCount();
        }
    }
}
