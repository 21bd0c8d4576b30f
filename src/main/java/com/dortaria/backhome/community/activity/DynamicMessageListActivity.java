/*
 * Lists community notices in pages and lets the user open a notice, swipe-delete one, or clear
 * them all. onCreate checks the type, then loads the first page. loadMessages fetches pages from
 * DynamicApi.getNoticePage and appends them to items, with currentPage and reachedEnd tracking
 * paging. refreshAdapter builds the adapter and LoadMoreWrapper on the first result and afterwards
 * only notifies them. deleteNotices sends one id, or every loaded id, to clearNotices; it then
 * removes that single row, or empties the list and reloads it.
 */
package com.dortaria.backhome.community.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.DynamicMessageListResponse;
import com.dortaria.backhome.community.widget.SwipeLayout;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * 动态消息列表
 */
public class DynamicMessageListActivity extends BaseAppActivity
        implements SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapper.OnLoadListener {

    private static final String TAG = "DynamicMessageList";

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private CommonRecyclerViewAdapter<DynamicMessageListResponse.DataBean.ItemBean> adapter;

    private LoadMoreWrapper loadMoreWrapper;

    /**
     * Holds the loaded notices in display order; row clicks, the clear action and removeNotice all
     * read from it.
     */
    private final List<DynamicMessageListResponse.DataBean.ItemBean> items = new ArrayList<>();

    private int dynamicType;

    /**
     * The last page number the server reported, or 0 right after a first-page reset.
     */
    private int currentPage;

    /**
     * Set once a page comes back with fewer items than page_size, or with no items list; after
     * that, load-more only shows the no-more-data footer.
     */
    private boolean reachedEnd;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_dynamic_message_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The type must be 1 or 2, and a missing extra reads as -1. The notice request does not
        // send it; it is only passed on to DynamicDetailActivity when a row is tapped.
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != 2 && dynamicType != 1) {
            throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
        }
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        // Loading starts after initViews, because the success path uses refreshLayout and
        // recyclerView.
        loadData();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this,
                getString(R.string.community_dynamic_list_title), getString(R.string.community_dynamic_list_clear),
                new LayoutTitleViewHelper.SimpleCallbackAdapter() {
                    @Override
                    public void onClickRightView(View v) {
                        DynamicMessageListActivity.this.showClearConfirm();
                    }
                });
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        recyclerView = findViewById(R.id.rv_dynamic);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void showClearConfirm() {
        // The dialog is skipped only when the list is empty and known to be complete; an empty
        // list with pages still to come still shows it.
        if (items.isEmpty() && reachedEnd) {
            return;
        }
        new CommonConfirmDialog.ConfirmDialogBuilder(this)
                .setLayoutRes(R.layout.dialog_confirm)
                .setTitleViewId(R.id.tv_dialog_title)
                .setMessageViewId(R.id.tv_dialog_content)
                .setPositiveButtonId(R.id.tv_positive_button)
                .setNegativeButtonId(R.id.tv_negative_button)
                .setTitle("确认")
                .setTitleColor(getResources().getColor(R.color.c_333333))
                .setTitleSize(16)
                .setMessage("确认要清空消息吗？")
                .setMessageSize(14).setMessageColor(getResources().getColor(R.color.c_FF0628))
                .setBackground(getResources().getDrawable(R.drawable.bg_white_rounded_corner_dialog))
                .setPositiveText(getString(R.string.common_str_ok)).setPositiveBackgroundRes(R.color.white)
                .setPositiveTextColor(getResources().getColor(R.color.c_FF0628)).setPositiveTextSize(14)
                .setNegativeText(getString(R.string.common_str_cancel)).setNegativeBackgroundRes(R.color.white)
                .setNegativeTextColor(getResources().getColor(R.color.c_666666)).setNegativeTextSize(14)
                .setOnClickListener((dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            // Clear-all sends the ids of every loaded row, so the id argument of 0
                            // goes unused in this mode.
                            deleteNotices(true, 0);
                            break;
                    }
                }).setWidthRatio(0.7f).build().show();
    }

    private void bindListeners() {
        recyclerView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder) {
                int position = holder.getAdapterPosition();
                // Positions outside the loaded items are not backed by items, so they are
                // ignored.
                if (position < 0 || position > items.size() - 1) {
                    return;
                }
                DynamicMessageListResponse.DataBean.ItemBean item = items.get(position);
                // The detail screen takes its id as a string, and it gets this screen's type.
                DynamicDetailActivity.start(DynamicMessageListActivity.this, String.valueOf(item.post_id), dynamicType);
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder holder) {
            }
        });
        refreshLayout.setOnRefreshListener(this);
    }

    private void loadData() {
        loadMessages(true);
    }

    @SuppressLint("CheckResult")
    private void loadMessages(boolean firstPage) {
        // A first-page load asks for page 1. Paging state is reset only once that page arrives,
        // so a failed refresh keeps the state matching the rows still shown.
        int requestPage = firstPage ? 1 : currentPage + 1;
        // A load-more after the end sends no request and only shows the footer; it returns before
        // LoadDialog.show, so no loading dialog appears.
        if (!firstPage && reachedEnd) {
            loadMoreWrapper.showNoMoreData();
            return;
        }
        LoadDialog.show(this);
        // Pages are requested one above the stored page number. The server's current_page is then
        // stored, so after page 2 the next request is for page 3.
        RetrofitManager.getInstance()
                .get(DynamicApi.class)
                .getNoticePage("", requestPage, GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe((Consumer<DynamicMessageListResponse.DataBean>) bean -> {
                    // Both callbacks close the loading dialog and stop any running pull spinner
                    // first.
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    // For a first page the old rows are dropped just before the new ones are
                    // added, so a pull or a footer retry replaces the list instead of adding to
                    // it.
                    if (firstPage) {
                        items.clear();
                        currentPage = 0;
                        reachedEnd = false;
                    }
                    // A null body leaves the list and the adapter as they were.
                    if (bean != null) {
                        currentPage = bean.current_page;
                        if (bean.items != null) {
                            items.addAll(bean.items);
                            // With page_size 20, a page of 20 items keeps reachedEnd false and
                            // allows another load-more, while a page of 13 items sets it true.
                            reachedEnd = bean.items.size() < bean.page_size;
                        } else {
                            reachedEnd = true;
                        }
                        refreshAdapter();
                    }
                }, (Consumer<Throwable>) throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    // On failure items, currentPage and reachedEnd stay unchanged, and only the
                    // throwable's message is shown.
                    showShortToast(throwable.getMessage());
                });
    }

    private void refreshAdapter() {
        if (adapter == null) {
            // The adapter is built once, on the first successful page; later pages reach it
            // through setData.
            adapter = new CommonRecyclerViewAdapter<DynamicMessageListResponse.DataBean.ItemBean>(this, R.layout.item_dynamic_message, items) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, DynamicMessageListResponse.DataBean.ItemBean itemBean, int position) {
                    ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), itemBean.trigger_user.avatar);
                    // Rows are recycled, so both branches set the thumbnail's visibility; an empty
                    // or null post_image hides it.
                    if (TextUtils.isEmpty(itemBean.post_image)) {
                        holder.setVisible(R.id.iv_content_image, false);
                    } else {
                        holder.setVisible(R.id.iv_content_image, true);
                        ImageLoader.loadImageRoundRect((ImageView) holder.getView(R.id.iv_content_image), itemBean.post_image,
                                DensityUtil.dp2px(DynamicMessageListActivity.this, 4.0F));
                    }
                    // Shows the nickname when it is not empty, and the name otherwise.
                    holder.setText(R.id.tv_name, TextUtils.isEmpty(itemBean.trigger_user.nickname) ? itemBean.trigger_user.name : itemBean.trigger_user.nickname);
                    holder.setText(R.id.tv_content, itemBean.content);
                    holder.setText(R.id.tv_time, itemBean.created_time);
                    holder.setOnClickListener(R.id.iv_delete, v -> {
                        ((SwipeLayout) holder.getConvertView()).quickClose();
                        // The position is read at click time, not captured in convert, because
                        // rows move after deletes; NO_POSITION means the row is no longer bound to
                        // an adapter position.
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) {
                            return;
                        }
                        DynamicMessageListResponse.DataBean.ItemBean bean = dataList.get(pos);
                        DynamicMessageListActivity.this.deleteNotices(false, bean.notice_id);
                    });
                }
            };
        } else {
            adapter.setData(items);
        }
        if (loadMoreWrapper == null) {
            // The RecyclerView is given the wrapper, not the inner adapter, so later notifications
            // go through the wrapper.
            loadMoreWrapper = new LoadMoreWrapper(this, adapter);
            loadMoreWrapper.setOnLoadListener(this);
            recyclerView.setAdapter(loadMoreWrapper);
        } else {
            loadMoreWrapper.notifyDataSetChanged();
        }
        if (reachedEnd) {
            loadMoreWrapper.showNoMoreData();
        }
        // The empty view shows only when nothing is loaded and no more pages remain.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_dynamic, items.isEmpty() && reachedEnd);
    }

    @SuppressLint("CheckResult")
    private void deleteNotices(boolean deleteAll, int id) {
        LoadDialog.show(this);
        // For a clear, ids holds the notice_id of every row loaded so far; otherwise it holds only
        // the given id.
        List<Integer> ids = new ArrayList<>();
        if (deleteAll) {
            for (DynamicMessageListResponse.DataBean.ItemBean item : items) {
                ids.add(item.notice_id);
            }
        } else {
            ids.add(id);
        }
        // The request map has a single "ids" key, which is why its initial capacity is 1.
        Map<String, List<Integer>> params = new HashMap<>(1);
        params.put("ids", ids);
        RetrofitManager.getInstance()
                .get(DynamicApi.class)
                .clearNotices(params, GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe((Consumer<BaseResponse>) result -> {
                    LoadDialog.dismiss();
                    showShortToast(result.msg);
                    // After a clear, the list is emptied and notified, then page 1 is loaded
                    // again; a single delete only removes the matching row locally, with no
                    // reload.
                    if (deleteAll) {
                        items.clear();
                        if (loadMoreWrapper != null) {
                            loadMoreWrapper.notifyDataSetChanged();
                        }
                        loadData();
                    } else {
                        removeNotice(id);
                    }
                }, (Consumer<Throwable>) throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    private void removeNotice(int id) {
        // Scans for the first row with this notice_id; a result of -1 means no loaded row matches,
        // and nothing changes.
        int position = -1;
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).notice_id == id) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            items.remove(position);
            loadMoreWrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // A pull always restarts from page 1.
        loadMessages(true);
    }

    @Override
    public void onRetry() {
        // A retry from the load-more footer also restarts from page 1 instead of asking again for
        // the page that failed.
        loadMessages(true);
    }

    @Override
    public void onLoadMore() {
        loadMessages(false);
    }

    /**
     * Only the type is passed; a value other than 1 or 2 makes onCreate throw.
     */
    public static void start(Context context, int dynamicType) {
        Intent intent = new Intent(context, DynamicMessageListActivity.class);
        intent.putExtra("dynamic_type", dynamicType);
        context.startActivity(intent);
    }
}
