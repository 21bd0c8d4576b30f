/*
 * Shows a paged list of school notices for a parent or a teacher, using the role and baby id
 * passed in the launch intent. The list is filled from a network call. Pull-to-refresh and retry
 * both reload page 1. Scrolling to the load-more footer asks for the next page until a short page
 * marks the end. Each call appends to or replaces the shared notices list and then rebuilds the
 * adapter chain through refreshAdapter. Tapping a notice opens its detail screen for a result, and
 * the notice id returned from it is used to mark that row as read without reloading.
 */
package com.dortaria.backhome.notice.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.notice.api.NoticeApi;
import com.dortaria.backhome.notice.api.result.NoticeBean;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SchoolNoticeActivity extends BaseAppActivity
        implements SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapper.OnLoadListener {

    /**
     * Log tag used only when a notice request fails.
     */
    private static final String TAG = "SchoolNoticeActivity";

    /**
     * Request code for the detail screen; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQUEST_NOTICE_DETAIL = 101;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CommonRecyclerViewAdapter<NoticeBean> adapter;
    private LoadMoreWrapper loadMoreWrapper;

    /**
     * Marker drawn at the end of pinned notices' titles; it is built once in initViews and shared
     * by every row.
     */
    private Drawable topDrawable;

    /**
     * Last page number the server reported; load-more asks for the page after it.
     */
    private int page;
    /**
     * Set once a response holds fewer items than its page size, or has no items or no data; it
     * stops further load-more requests.
     */
    private boolean noMoreData;

    private String role;
    private String babyId;

    /**
     * Single backing list shared with the adapter; it is cleared or appended in place and then
     * handed to the adapter again.
     */
    private final List<NoticeBean> notices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are checked before super.onCreate, so a bad launch throws before any layout
        // or view setup runs; the launch method below always supplies a valid role.
        role = getIntent().getStringExtra("role");
        if (TextUtils.isEmpty(role)) {
            throw new NullPointerException("role cannot be null or empty");
        }
        if (!TextUtils.equals(role, "parent") && !TextUtils.equals(role, "teacher")) {
            throw new NullPointerException("role must be ROLE_PARENT or ROLE_TEACHER");
        }

        babyId = getIntent().getStringExtra("baby_id");
        if (TextUtils.equals(role, "parent") && TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty when role is ROLE_PARENT");
        }

        // The views are looked up only after super.onCreate. Then the listeners are attached and
        // the first load starts.
        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
        loadData();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.school_notice_list_title));

        topDrawable = getResources().getDrawable(R.mipmap.zhiding);
        // setCompoundDrawables draws nothing unless bounds are set, so the marker is sized here to
        // 30 by 12 dp.
        topDrawable.setBounds(0, 0, DensityUtil.dp2px(this, 30.0F), DensityUtil.dp2px(this, 12.0F));

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent, R.color.colorPrimaryDark);

        recyclerView = findViewById(R.id.rv_notice);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Half-dp vertical spacing acts as a thin divider between rows.
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 0.5F), 0,
                SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(this);

        recyclerView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                // The adapter position comes from the load-more wrapper, where the notice rows
                // come first and the footer sits after them.
                int position = vh.getAdapterPosition();
                // the load-more footer has no notice behind it
                if (position > notices.size() - 1) {
                    return;
                }

                // The bulletin id is sent as a string, and the detail screen returns this same
                // string as notice_id for matching in onActivityResult.
                NoticeBean bean = notices.get(position);
                SchoolNoticeDetailActivity.launch(SchoolNoticeActivity.this,
                        String.valueOf(bean.bulletin_id), bean.url, role, babyId, REQUEST_NOTICE_DETAIL);
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
            }
        });
    }

    private void loadData() {
        loadNotices(true);
    }

    @SuppressLint("CheckResult")
    private void loadNotices(boolean refresh) {
        LoadDialog.show(this);
        // A refresh always asks for page 1; load-more asks for the page after the last one
        // received, so with page at 3 it requests page 4.
        int requestPage = refresh ? 1 : page + 1;

        // The local copy shadows the field and is null for teachers; only the parent branch below
        // uses it.
        String babyId = TextUtils.equals(role, "parent") ? this.babyId : null;
        NoticeApi noticeApi = RetrofitManager.getInstance().get(NoticeApi.class);
        (TextUtils.equals(role, "parent")
                ? noticeApi.getNoticeListByBaby(GlobalTokenHolder.getToken(), role, babyId, requestPage)
                : noticeApi.getNoticeList(GlobalTokenHolder.getToken(), role, requestPage))
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(data -> {
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }

                    // On success the dialog and spinner are cleared first. The list is emptied
                    // only when a refresh succeeds, so a failed refresh keeps the old rows.
                    if (data != null) {
                        if (refresh) {
                            notices.clear();
                        }
                        // The page counter follows the server's reported page, not requestPage.
                        page = data.page;
                        if (data.items != null) {
                            notices.addAll(data.items);
                            // A short page ends paging: with page_size 20 and 12 items, noMoreData
                            // becomes true.
                            noMoreData = data.items.size() < data.page_size;
                        } else {
                            noMoreData = true;
                        }
                    } else {
                        noMoreData = true;
                    }

                    refreshAdapter();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }

                    showShortToast(throwable.getMessage());
                });
    }

    private void refreshAdapter() {
        // The adapter and wrapper are created on the first successful load. Until then the
        // RecyclerView has no adapter. Later calls reuse them.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<NoticeBean>(this, R.layout.item_school_notice, notices) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, NoticeBean bean, int position) {
                    TextView titleView = (TextView) holder.getView(R.id.tv_notice_title);
                    // A value of 1 in is_top marks a pinned notice. The drawable is cleared in the
                    // else branch because rows are recycled.
                    if (bean.is_top == 1) {
                        titleView.setCompoundDrawables(null, null, topDrawable, null);
                    } else {
                        titleView.setCompoundDrawables(null, null, null, null);
                    }
                    titleView.setText(bean.title);

                    holder.setText(R.id.tv_content, bean.body);
                    holder.setText(R.id.tv_date, bean.created_time);
                    // INVISIBLE rather than GONE keeps the row layout the same whether or not the
                    // unread dot shows.
                    holder.getView(R.id.iv_unread).setVisibility(bean.is_read ? View.INVISIBLE : View.VISIBLE);
                }
            };
        } else {
            adapter.setData(notices);
        }

        if (loadMoreWrapper == null) {
            loadMoreWrapper = new LoadMoreWrapper(this, adapter);
            loadMoreWrapper.setOnLoadListener(this);
            recyclerView.setAdapter(loadMoreWrapper);
        } else {
            loadMoreWrapper.notifyDataSetChanged();
        }
        // The footer switches to its end state whenever paging has ended, including after a
        // refresh that returned a short page.
        if (noMoreData) {
            loadMoreWrapper.showNoMoreData();
        }

        // The empty view shows only when the list is empty and paging has ended. A list that is
        // simply not loaded yet does not count as empty.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_notice,
                notices.isEmpty() && noMoreData);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_school_notice;
    }

    @Override
    public void onRefresh() {
        loadNotices(true);
    }

    @Override
    public void onRetry() {
        loadNotices(true);
    }

    /**
     * Called from the load-more footer. Once paging has ended it only re-shows the end state and
     * sends no request.
     */
    @Override
    public void onLoadMore() {
        if (noMoreData) {
            loadMoreWrapper.showNoMoreData();
        } else {
            loadNotices(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the detail screen's OK result, which carries the id of the opened notice, leads to
        // any change here.
        if (requestCode == REQUEST_NOTICE_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                String noticeId = data.getStringExtra("notice_id");
                if (!TextUtils.isEmpty(noticeId)) {
                    // Linear search comparing the string form of each bulletin_id; the first match
                    // wins, and an id not in the list leaves everything unchanged.
                    int noticeIndex = -1;
                    int count = notices.size();
                    for (int i = 0; i < count; i++) {
                        if (TextUtils.equals(noticeId, String.valueOf(notices.get(i).bulletin_id))) {
                            noticeIndex = i;
                            break;
                        }
                    }
                    if (noticeIndex >= 0) {
                        notices.get(noticeIndex).is_read = true;
                        // Only the matching row is redrawn, through the wrapper. Its index lines
                        // up with notices because the notice rows come before the footer.
                        loadMoreWrapper.notifyItemChanged(noticeIndex);
                    }
                }
            }
        }
    }

    /**
     * Maps userType 1 to parent and 2 to teacher; any other value throws. babyId is put in the
     * intent for both roles, but the list uses it only for parents.
     */
    public static void launch(Context context, int userType, String babyId) {
        Intent intent = new Intent(context, SchoolNoticeActivity.class);
        String role;
        if (userType == 1) {
            role = "parent";
        } else if (userType == 2) {
            role = "teacher";
        } else {
            role = null;
        }
        if (TextUtils.isEmpty(role)) {
            throw new NullPointerException("userType must be USER_TYPE_PARENT or USER_TYPE_TEACHER");
        }
        intent.putExtra("role", role);
        intent.putExtra("baby_id", babyId);
        context.startActivity(intent);
    }
}
