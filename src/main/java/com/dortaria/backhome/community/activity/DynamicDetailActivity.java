/*
 * Shows one community post in a DynamicFragment inside a pull-to-refresh layout, with a delete
 * icon that can be hidden. The launching Intent must carry a non-empty post id and a type of 1 or
 * 2. A pull asks the fragment to reload, and onLoadCompleted stops the spinner. The delete icon
 * opens a popup; its delete row opens a confirmation dialog, which then calls the fragment's
 * delete. The update, like, remove, add and comment callbacks pass outside changes to the
 * fragment, except those whose sender tag equals this class's simple name.
 */
package com.dortaria.backhome.community.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.dortaria.backhome.R;
import com.dortaria.backhome.community.fragment.DynamicFragment;
import com.dortaria.backhome.community.fragment.LoadCompletedListener;
import com.dortaria.backhome.community.util.DynamicHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PopupWindowHelper;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;

/**
 * 动态详情
 */
public class DynamicDetailActivity extends BaseDynamicFragmentActivity
        implements SwipeRefreshLayout.OnRefreshListener, LoadCompletedListener, CommonPopupWindow.ViewInterface {

    private SwipeRefreshLayout refreshLayout;

    /**
     * On each icon click this is passed to PopupWindowHelper and replaced by the window it
     * returns; the delete row dismisses it.
     */
    private CommonPopupWindow popupWindow;

    private View deleteView;

    /**
     * Built in initViews from the intent's id and type; refresh, delete and the event callbacks
     * all act on the post through it.
     */
    private DynamicFragment fragment;

    private String dynamicId;

    private int dynamicType;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_dynamic_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are checked before super.onCreate runs, so a missing or empty id throws, and
        // so does a type other than 1 or 2 (a missing type reads as -1).
        dynamicId = getIntent().getStringExtra("dynamic_id");
        if (TextUtils.isEmpty(dynamicId)) {
            throw new NullPointerException("dynamicId cannot be null");
        }
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != 2 && dynamicType != 1) {
            throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
        }
        // initViews must come after super.onCreate, because its findViewById calls need the
        // content view to be in place.
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.community_dynamic_detail_title));
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        deleteView = findViewById(R.id.iv_delete);
        deleteView.setOnClickListener(this);

        // commitAllowingStateLoss lets the transaction run even after the state has been saved, so
        // the fragment may be missing if that saved state is restored.
        fragment = DynamicFragment.newInstanceById(dynamicId, dynamicType);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_dynamic_container, fragment)
                .commitAllowingStateLoss();
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Whether delete button should be visible in detail page.
     */
    public void setDeleteVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden icon also gives up its layout space.
        deleteView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                // onInflate attaches this activity to the popup's ll_delete row, so a tap on that
                // row lands in the next case.
                popupWindow = PopupWindowHelper.showPopupWindowAsDropDown(this, popupWindow, R.layout.popup_dynamic_detail, deleteView, this);
                break;
            case R.id.ll_delete:
                // The popup closes before the confirmation dialog opens; ll_delete exists only in
                // the popup, so popupWindow has been set by the time this runs.
                popupWindow.dismiss();
                showDeleteConfirm();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped in onLoadCompleted, not here.
        fragment.loadData();
    }

    @Override
    public void onLoadCompleted(boolean fromPullRefresh) {
        // Stops only a spinner that is running; the fromPullRefresh flag is not read.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void showDeleteConfirm() {
        new CommonConfirmDialog.ConfirmDialogBuilder(this)
                .setLayoutRes(R.layout.dialog_confirm)
                .setTitleViewId(R.id.tv_dialog_title)
                .setMessageViewId(R.id.tv_dialog_content)
                .setPositiveButtonId(R.id.tv_positive_button)
                .setNegativeButtonId(R.id.tv_negative_button)
                .setTitle("删除动态")
                .setTitleColor(getResources().getColor(R.color.c_333333))
                .setTitleSize(16)
                .setMessage("您是要删除该条动态消息？")
                .setMessageSize(14).setMessageColor(getResources().getColor(R.color.c_FF0628))
                .setBackground(getResources().getDrawable(R.drawable.bg_white_rounded_corner_dialog))
                .setPositiveText(getString(R.string.common_str_ok)).setPositiveBackgroundRes(R.color.white)
                .setPositiveTextColor(getResources().getColor(R.color.c_FF0628)).setPositiveTextSize(14)
                .setNegativeText(getString(R.string.common_str_cancel)).setNegativeBackgroundRes(R.color.white)
                .setNegativeTextColor(getResources().getColor(R.color.c_666666)).setNegativeTextSize(14)
                .setOnClickListener((dialog, which) -> {
                    // Only the positive button deletes; both buttons dismiss the dialog first,
                    // before the fragment's delete starts.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            fragment.deleteDynamic();
                            break;
                    }
                }).setWidthRatio(0.7f).build().show();
    }

    @Override
    public void onInflate(View root, int layoutRes) {
        // Only the detail popup layout gets a listener; other layouts passed to this callback are
        // left unwired.
        if (layoutRes == R.layout.popup_dynamic_detail) {
            root.findViewById(R.id.ll_delete).setOnClickListener(this);
        }
    }

    @Override
    public void updateDetail(String dynamicId, String from) {
        // An event tagged with this class's simple name is dropped; any other sender makes the
        // fragment reload the given post.
        if (TextUtils.equals(from, getClass().getSimpleName())) {
            return;
        }
        fragment.refreshDynamic(dynamicId);
    }

    @Override
    public void updateLikeCount(String dynamicId, int likeCount, String from) {
        // The same sender check applies; otherwise the fragment gets the post id and the new like
        // count.
        if (TextUtils.equals(from, getClass().getSimpleName())) {
            return;
        }
        fragment.updateLike(dynamicId, likeCount);
    }

    @Override
    public void removeDynamic(String dynamicId, int type, String from) {
        // Unlike updateDetail, this callback tolerates a null fragment.
        if (TextUtils.equals(from, getClass().getSimpleName())) {
            return;
        }
        if (fragment != null) {
            fragment.removeDynamic(dynamicId);
        }
    }

    @Override
    public void addDynamic(String dynamicId, int type, String from) {
        // The subscription is not sticky, so only posts created after this screen registered
        // arrive here; the fragment check is only a guard.
        if (TextUtils.equals(from, getClass().getSimpleName()) || fragment == null) {
            return;
        }
        // The new post is fetched by id through DynamicHelper, and the fragment receives the
        // result in the callback.
        DynamicHelper.loadNewDynamic(this, dynamicId,
                dynamicBean -> fragment.addDynamic(dynamicBean));
    }

    @Override
    public void removeComment(String dynamicId, String commNtId, int likeCount, String from) {
        if (TextUtils.equals(from, getClass().getSimpleName())) {
            return;
        }
        // The fragment gets the post id, the removed comment's id and the count passed as
        // likeCount.
        fragment.onCommentRemoved(dynamicId, commNtId, likeCount);
    }

    /**
     * Launch detail page.
     */
    public static void start(Context context, @NonNull String dynamicId, int dynamicType) {
        // These keys must match the ones onCreate reads; an empty id or a type other than 1 or 2
        // makes onCreate throw.
        Intent intent = new Intent(context, DynamicDetailActivity.class);
        intent.putExtra("dynamic_id", dynamicId);
        intent.putExtra("dynamic_type", dynamicType);
        context.startActivity(intent);
    }
}
