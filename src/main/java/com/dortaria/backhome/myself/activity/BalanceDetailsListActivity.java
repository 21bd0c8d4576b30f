/*
 * Shows the signed-in user's balance history as a paged list with pull-to-refresh, load-more and
 * tap-through to a detail screen. onCreate sets up the views and listeners, then requests page 1.
 * loadData fetches one page and updates the shared items list, currentPage and noMoreData. It then
 * calls refreshList, which builds the adapter and LoadMoreWrapper on first use and afterwards only
 * notifies them. onRefresh and onRetry go back to page 1, and onLoadMore asks for the next page
 * until noMoreData is set.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.TradingListResponse;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;

import io.reactivex.functions.Consumer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * @desc 余额明细列表
 */
public class BalanceDetailsListActivity extends BaseAppActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapper.OnLoadListener {
    private static final String logTag = "BalanceDetailsList";
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CommonRecyclerViewAdapter<TradingListResponse.DataBean.ItemBean> adapter;
    private LoadMoreWrapper loadMoreWrapper;
    /**
     * Page number last reported by the server (response.data.current_page), not the one requested;
     * a load-more asks for currentPage + 1, and a refresh that gets no data resets it to 0.
     */
    private int currentPage;
    // true 时表示已加载全部数据
    private boolean noMoreData;
    /**
     * The one list behind the adapter, the empty view and the click handler; loadData clears and
     * appends to it in place, so the adapter given this list at construction sees every change.
     */
    private final List<TradingListResponse.DataBean.ItemBean> items = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_balance_details_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();

        // 加载第一页
        loadFirstPage();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.myself_my_wallet_balance_details));
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        recyclerView = findViewById(R.id.rv_balance_details);
        // 线性布局
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 分割线
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                int pos = vh.getAdapterPosition();
                // Positions with no backing item are ignored: with 5 items, positions 0 to 4 open
                // the detail screen and position 5 or more returns here.
                if (pos > items.size() - 1) {
                    return;
                }
                BalanceDetailsActivity.start(BalanceDetailsListActivity.this, items.get(pos).p_id, items.get(pos).title);

            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {

            }
        });
    }

    private void loadFirstPage() {
        loadData(true);
    }

    @SuppressLint("CheckResult")
    private void loadData(boolean isRefresh) {
        // A refresh asks for page 1. Paging state changes only when a response arrives, so a failed
        // refresh keeps the state of the rows still shown.
        int requestPage = isRefresh ? 1 : currentPage + 1;
        // A refresh shows the swipe spinner and a load-more shows the modal dialog; both callbacks
        // below check and clear each indicator, so either kind of request leaves neither running.
        if (isRefresh) {
            refreshLayout.setRefreshing(true);
        } else {
            LoadDialog.show(this);
        }
        RetrofitManager.getInstance().get(UserApi.class)
                .getTradingList(requestPage, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .subscribe((Consumer<TradingListResponse>) response -> {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    if (LoadDialog.isShowing()) {
                        LoadDialog.dismiss();
                    }
                    if (response.data != null) {
                        // Paging follows the page number the server echoes back, so a later
                        // load-more continues from what was actually returned.
                        currentPage = response.data.current_page;
                        if (isRefresh) {
                            // Old rows are cleared only once a refresh response arrives, so they
                            // stay on screen while the request runs.
                            items.clear();
                        }
                        if (response.data.items != null && !response.data.items.isEmpty()) {
                            items.addAll(response.data.items);
                            // A page shorter than page_size is the last one. With page_size 10 and
                            // 7 items, noMoreData becomes true and no further page is requested.
                            noMoreData = response.data.items.size() < response.data.page_size;
                        } else {
                            noMoreData = true;
                        }
                    } else {
                        // With no data block, a refresh empties the list and resets paging; a
                        // failed load-more keeps the rows already shown. Either way paging stops.
                        if (isRefresh) {
                            items.clear();
                            currentPage = 0;
                        }
                        noMoreData = true;
                    }
                    refreshList();
                }, error -> {
                    Timber.tag(logTag).e(error);

                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    if (LoadDialog.isShowing()) {
                        LoadDialog.dismiss();
                    }
                    showShortToast(error.getMessage());
                });
    }

    /**
     * Creates the adapter over the items list and wraps it for load-more on the first call; later
     * calls hand the same list back and notify through the wrapper, since the wrapper is what the
     * RecyclerView holds.
     */
    private void refreshList() {
        if (adapter == null) {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            adapter = new CommonRecyclerViewAdapter<TradingListResponse.DataBean.ItemBean>(this, R.layout.item_balance_details, items) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, TradingListResponse.DataBean.ItemBean bean, int position) {
                    holder.setText(R.id.tv_name, bean.title);
                    holder.setText(R.id.tv_date, bean.create_time);
                    // The amount is shown as the server sends it, plus the yuan unit; its sign
                    // picks the colour: "-12.50" is drawn in c_333333, "30.00" in c_FF0628.
                    holder.setText(R.id.tv_money, bean.price+"元");
                    //添加判断正负
                    if (bean.price.startsWith("-")){
                        holder.setTextColor(R.id.tv_money, ContextCompat.getColor(BalanceDetailsListActivity.this, R.color.c_333333));
                    }else {
                        holder.setTextColor(R.id.tv_money, ContextCompat.getColor(BalanceDetailsListActivity.this, R.color.c_FF0628));
                    }
                }
            };
        } else {
            adapter.setData(items);
        }

        if (loadMoreWrapper == null) {
            loadMoreWrapper = new LoadMoreWrapper(this, adapter);
            loadMoreWrapper.setOnLoadListener(this);
            // The wrapper, not the inner adapter, is set on the RecyclerView, so load-more
            // callbacks reach onLoadMore.
            recyclerView.setAdapter(loadMoreWrapper);
        } else {
            loadMoreWrapper.notifyDataSetChanged();
        }
        if (noMoreData) {
            loadMoreWrapper.showNoMoreData();
        }

        // The empty view is switched on whether items is empty after each response, e.g. a first
        // page with no rows shows it.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_balance_details, items.isEmpty());
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    @Override
    public void onRetry() {
        loadData(true);
    }

    @Override
    public void onLoadMore() {
        // Once noMoreData is true, scrolling to the end only shows the no-more state again and sends
        // no request.
        if (noMoreData) {
            loadMoreWrapper.showNoMoreData();
        } else {
            loadData(false);
        }
    }
}
