/*
 * Shows the baby invitations that ParentApi returns for the current token, and lets the user
 * approve or delete each one. onCreate sets up the list, pauses image loading while it scrolls and
 * fetches the invitations. refreshAdapter builds the adapter once over the shared invitations list
 * and only notifies it after that. Approving reloads the whole list, while deleting removes the
 * tapped row locally once the server confirms. Both approving and deleting a status 0 invitation
 * set hasChanged, and finish turns that into RESULT_OK for the caller that used start.
 */
package com.dortaria.backhome.parent.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.widget.SwipeLayout;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyInviteListResponse;
import com.dortaria.backhome.parent.event.BabyEvent;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AddNewBabyInvitationActivity extends BaseAppActivity {
    private static final String TAG = "AddNewBabyInvitation";

    /**
     * Changed in place by the load and delete callbacks, which then notify the adapter that was
     * built over this same list.
     */
    private final List<BabyInviteListResponse.DataBean> invitations = new ArrayList<>();

    /**
     * Set when an invitation is approved or a status 0 one is deleted, and read only in finish to
     * decide whether to report RESULT_OK.
     */
    private boolean hasChanged;
    private RecyclerView recyclerView;
    private CommonRecyclerViewAdapter<BabyInviteListResponse.DataBean> adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_new_baby_invitation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        setupScrollListener();
        loadInvitations();
    }

    private void setupViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_add_new_invitation));
        recyclerView = (RecyclerView) findViewById(R.id.rv_message);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                super.onScrollStateChanged(recyclerView, state);
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so image requests resume only once
                // scrolling stops and stay paused while dragging or settling.
                if (state == 0) {
                    ImageLoader.resumeRequest(AddNewBabyInvitationActivity.this, false);
                } else {
                    ImageLoader.pauseRequest(AddNewBabyInvitationActivity.this, false);
                }
            }
        });
    }

    private void loadInvitations() {
        // The dialog is dismissed in both the success and the error callback, so each path must
        // keep its own dismiss call.
        LoadDialog.show(this);

        RetrofitManager.getInstance().get(ParentApi.class)
                .getBabyInviteList(GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(list -> {
                    LoadDialog.dismiss();
                    // Clearing first makes a reload replace the rows rather than add to them; a
                    // null or empty result leaves the list empty, and refreshAdapter turns that
                    // into the empty view.
                    invitations.clear();
                    if (list != null && !list.isEmpty()) {
                        invitations.addAll(list);
                    }
                    refreshAdapter();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable, "onError: ");
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    private void refreshAdapter() {
        // The adapter is created on the first load only; later loads reuse it and just notify it,
        // because it already wraps the invitations list.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<BabyInviteListResponse.DataBean>(this, R.layout.item_baby_invitation_list, invitations) {
                @Override
                protected void convert(final CommonRecyclerViewHolder holder, final BabyInviteListResponse.DataBean dataBean, final int position) {
                    View.OnClickListener listener = v -> {
                        switch (v.getId()) {
                            case R.id.iv_delete:
                                ((SwipeLayout) holder.getConvertView()).quickClose();
                                // The swipe row is closed before the request is sent. The position
                                // is the adapter position at tap time, and the row at that index
                                // is removed once the server confirms.
                                deleteInvitation(dataBean.invite_id, holder.getAdapterPosition());
                                break;
                            case R.id.tv_agree:
                                // Only status 0 invitations can be approved; tapping an approved
                                // one does nothing.
                                if (dataBean.status == 0) {
                                    agreeInvitation(dataBean.invite_id);
                                }
                                break;
                        }
                    };

                    ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), dataBean.invite_user.avatar);
                    holder.setText(R.id.tv_name, dataBean.invite_user.name);
                    holder.setText(R.id.tv_content, dataBean.desc);
                    TextView view = (TextView) holder.getView(R.id.tv_agree);
                    // Status 0 shows the button as selected with the approve label. Status 1 shows
                    // the approved label, and any other status shows the plain approve label
                    // unselected.
                    view.setSelected(dataBean.status == 0);
                    view.setText(dataBean.status == 1 ? "已通过" : "通过");
                    view.setOnClickListener(listener);
                    holder.setOnClickListener(R.id.iv_delete, listener);

                    // the last item has no divider line
                    if (position >= dataList.size() - 1) {
                        holder.setVisible(R.id.common_line, false);
                    } else {
                        holder.setVisible(R.id.common_line, true);
                    }
                }
            };
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Runs on both branches so the empty view follows each reload, including one that emptied
        // the list.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_message, invitations.isEmpty());
    }

    /**
     * 同意邀请
     *
     * @param invitationId 邀请的id
     */
    private void agreeInvitation(int invitationId) {
        LoadDialog.show(this);

        RetrofitManager.getInstance().get(ParentApi.class)
                .agreeToTheInvitation(String.valueOf(invitationId), GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    // The list is fetched again from the server instead of being patched locally,
                    // so the approved row's new status comes from the response.
                    loadInvitations();
                    hasChanged = true;
                    // Posted as sticky so subscribers that register later still receive this
                    // BabyEvent.
                    EventBus.getDefault().postSticky(new BabyEvent("type_invited"));
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    private void deleteInvitation(final int invitationId, final int position) {
        LoadDialog.show(this);

        RetrofitManager.getInstance().get(ParentApi.class)
                .deleteInvitation(String.valueOf(invitationId), GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    // Checked before the row is removed: only deleting a status 0 invitation
                    // counts as a change for the caller.
                    if (invitations.get(position).status == 0) {
                        hasChanged = true;
                    }
                    invitations.remove(position);
                    // notifyItemRemoved animates only this row. The empty view is checked again
                    // because this may have been the last invitation.
                    adapter.notifyItemRemoved(position);
                    LayoutEmptyViewHelper.handleEmptyView(AddNewBabyInvitationActivity.this, R.id.rv_message, invitations.isEmpty());
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    @Override
    public void finish() {
        // setResult has to run before super.finish for the caller to receive it; with no change
        // the result stays at the default RESULT_CANCELED.
        if (hasChanged) {
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    /**
     * Started for a result so the caller can learn through RESULT_OK that invitations changed.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AddNewBabyInvitationActivity.class);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }
}
