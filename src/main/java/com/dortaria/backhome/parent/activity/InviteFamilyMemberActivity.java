/*
 * Collects a family member's name, phone number and relation for a baby, then sends an invitation.
 * onCreate rejects a missing baby id and loads the relation dictionary into relationMap. Each tap
 * on the relation row fills the picker from the map's values, and the chosen option is mapped back
 * to its key in relationId. invite checks the fields in order, posts them, and shows a result
 * dialog; confirming that dialog closes the screen.
 */
package com.dortaria.backhome.parent.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.exception.ApiAccessException;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.api.DictionaryApi;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.RelationDictionaryResponse;
import com.dortaria.backhome.parent.widget.BabyClassAddResultDialog;
import com.dortaria.backhome.util.DictionaryUtil;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.KeyboardUtil;
import com.dortaria.lib.base.util.PatternUtil;
import com.bigkoo.pickerview.OptionsPickerView;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class InviteFamilyMemberActivity extends BaseAppActivity implements BabyClassAddResultDialog.OnClickDialogButtonListener, OptionsPickerView.OnOptionsSelectListener {

    private static final String TAG = "InviteFamilyMember";
    private EditText nameEditText;
    private EditText phoneEditText;
    private View relationLayout;
    private TextView relationTextView;
    private Button inviteButton;
    private String babyId;
    /**
     * Built once in initViews with this activity as its selection listener; its options are
     * replaced on every tap of the relation row.
     */
    private OptionsPickerView<String> relationPicker;
    /**
     * Stays null until a picker selection is made, and invite refuses to send while it is empty.
     */
    private String relationId;
    /**
     * Maps relation id to display text. The picker list and the lookup in onOptionsSelect both
     * come from values() of this one map, so the indexes agree while the map is unchanged.
     */
    private final Map<String, String> relationMap = new HashMap<>();

    public static void start(Context context, String babyId) {
        Intent intent = new Intent(context, InviteFamilyMemberActivity.class);
        intent.putExtra("baby_id", babyId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_invite_family_member;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The check runs before super.onCreate, so an invite without a baby id fails at once.
        babyId = getIntent().getStringExtra("baby_id");
        if (TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty");
        }
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        // The dictionary is loaded only once per creation; if that load fails, the picker has no
        // options.
        loadRelationDictionary();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_invite_title));
        nameEditText = (EditText) findViewById(R.id.et_name);
        phoneEditText = (EditText) findViewById(R.id.et_phone);
        relationLayout = findViewById(R.id.rl_relation);
        relationTextView = (TextView) findViewById(R.id.tv_relation);
        inviteButton = (Button) findViewById(R.id.btn_invite);
        relationPicker = new OptionsPickerView.Builder(this, this).build();
    }

    private void bindListeners() {
        relationLayout.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
    }

    @SuppressLint("CheckResult")
    private void loadRelationDictionary() {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(DictionaryApi.class).getBabyRelationDictionary(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .subscribe((Consumer<RelationDictionaryResponse>) res -> {
                    LoadDialog.dismiss();
                    if (res != null) {
                        if (res.isSuccessful()) {
                            // The map is cleared before filling, so an empty dictionary leaves the
                            // picker with no options.
                            relationMap.clear();
                            if (res.data != null && !res.data.isEmpty()) {
                                relationMap.putAll(res.data);
                            }
                        } else {
                            showShortToast(res.msg);
                        }
                    }
                }, throwable -> {
                    Timber.d(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_relation:
                KeyboardUtil.hideKeyboard(relationLayout);
                // The list is rebuilt from the map on each tap, so it reflects the latest
                // dictionary load.
                ArrayList<String> array = new ArrayList<>(relationMap.values());
                relationPicker.setPicker(array);
                // Preselects the relation already shown; for example, if the text equals the third
                // value, index 2 is selected. A negative result, as before any choice, leaves the
                // picker's default.
                int defaultIndex = DictionaryUtil.indexOfValue(array, relationTextView.getText().toString());
                if (defaultIndex >= 0) {
                    relationPicker.setSelectOptions(defaultIndex);
                }
                relationPicker.show();
                break;
            case R.id.btn_invite:
                invite();
                break;
            default:
                super.onClick(v);
        }
    }

    @SuppressLint("CheckResult")
    private void invite() {
        // Checks run in order: name present, phone present, phone format, then relation chosen.
        // The first failure shows a toast, moves focus where there is a field, and stops before
        // any request.
        String name = nameEditText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showShortToast("请输入成员的真实姓名");
            nameEditText.requestFocus();
            return;
        }
        String phone = phoneEditText.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showShortToast("请输入成员手机号码");
            phoneEditText.requestFocus();
            return;
        } else if (!PatternUtil.isPhoneNumber(phone)) {
            showShortToast("请输入正确的手机号码");
            phoneEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(relationId)) {
            showShortToast("请选择成员关系");
            return;
        }
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class)
                .inviteSomeone(babyId, GlobalTokenHolder.getToken(), name, phone, relationId)
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe((Consumer<BaseResponse>) res -> {
                    LoadDialog.dismiss();
                    // The success dialog shows the server's message and reports back to onConfirm.
                    new BabyClassAddResultDialog(this, true, "邀请成功", res.msg, this).showDialog();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    if (throwable instanceof ApiAccessException) {
                        new BabyClassAddResultDialog(this, false, "邀请失败", throwable.getMessage(), this).showDialog();
                    } else {
                        showShortToast(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onOptionsSelect(int options1, int option2, int options3, View v) {
        // Skips the selection when the dictionary is empty. Otherwise options1 indexes a fresh
        // values list in the same order the picker was given, and the key is looked up from the
        // chosen value.
        if (!relationMap.isEmpty()) {
            String value = new ArrayList<>(relationMap.values()).get(options1);
            relationId = DictionaryUtil.getKeyByUniqueValue(relationMap, value);
            relationTextView.setText(value);
        }
    }

    @Override
    public void onConfirm(View v, boolean isConfirm) {
        // Only the confirm button closes the screen; any other dismissal leaves the form filled
        // for another try.
        if (isConfirm) {
            finish();
        }
    }
}
