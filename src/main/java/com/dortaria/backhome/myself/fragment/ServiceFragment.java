/*
 * Shows a paged list of service entries for the service type id passed in its arguments, with
 * pull-to-refresh and load-more. onViewCreated sets up the list and starts a refresh; loadServices
 * requests one page through UserApi, and on success updates currentPage, noMoreData and the shared
 * serviceItems list before refreshList builds or updates the adapter and its LoadMoreWrapper.
 * Refresh, retry and load-more all go through loadServices, a refresh replacing the list and a
 * load-more appending to it. Each row opens its url in a web view or dials its tel.
 */
package com.dortaria.backhome.myself.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.fragment.BaseFragment;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.ServiceListResponse;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ServiceFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapper.OnLoadListener {

    private static final String TAG = "ServiceFragment";

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Same list instance given to the adapter at creation and on every setData, so it is changed
     * in place rather than replaced.
     */
    private final List<ServiceListResponse.DataBean.ItemBean> serviceItems = new ArrayList<>();
    private CommonRecyclerViewAdapter<ServiceListResponse.DataBean.ItemBean> adapter;
    private LoadMoreWrapper loadMoreWrapper;

    /**
     * Set once in onCreate from the arguments and always positive afterwards, because onCreate
     * throws otherwise.
     */
    private int serviceTypeId;
    /**
     * Page number reported by the last successful response, not the one requested; it stays 0
     * until the first response.
     */
    private int currentPage;
    // true once a page came back with fewer items than the page size
    private boolean noMoreData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("serviceTypeId parameter cannot be null");
        }
        // A missing key reads as 0 and so throws below as well; only ids stored through
        // newInstance pass.
        serviceTypeId = arguments.getInt("service_type_id", 0);
        if (serviceTypeId <= 0) {
            throw new IllegalArgumentException("serviceTypeId parameter is incorrect");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first, because setupRefresh and loadServices both use
        // swipeRefreshLayout.
        initViews(view);
        setupRefresh();
        loadInitialData();
    }

    private void initViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        recyclerView = view.findViewById(R.id.rv_services);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Row spacing starts from 10dp, converted to pixels for the device density.
        recyclerView.addItemDecoration(new SpaceItemDecoration(
                DensityUtil.dp2px(getActivity(), 10f),
                0,
                SpaceItemDecoration.Model.Linear,
                SpaceItemDecoration.Orientation.Vertical
        ));
    }

    private void setupRefresh() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void loadInitialData() {
        loadServices(true);
    }

    @SuppressLint("CheckResult")
    private void loadServices(boolean isRefresh) {
        // currentPage is the last loaded page, so a load-more asks for currentPage + 1 and a
        // refresh for page 1; paging state changes only when a response arrives.
        int requestPage = isRefresh ? 1 : currentPage + 1;
        // Only a refresh shows the spinner; a load-more leaves it alone.
        if (isRefresh) {
            swipeRefreshLayout.setRefreshing(true);
        }

        RetrofitManager.getInstance().get(UserApi.class)
                .getServiceList(GlobalTokenHolder.getToken(), serviceTypeId, requestPage)
                .map(response -> {
                    // A null data payload becomes an error carrying the empty-content message, so
                    // it reaches the error callback, not the success one.
                    ServiceListResponse.DataBean dataBean = ResponseHandler.handleResponse(response);
                    if (dataBean == null) {
                        throw new Exception(getString(R.string.common_str_empty));
                    }
                    return dataBean;
                })
                .compose(RxUtil.compose(this))
                .subscribe(dataBean -> {
                    // The spinner is stopped only if running, since a load-more never started it;
                    // the error callback does the same.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // A null item list is treated as empty so the size check and addAll below
                    // still work.
                    List<ServiceListResponse.DataBean.ItemBean> items = dataBean.items != null
                            ? dataBean.items : new ArrayList<>();
                    currentPage = dataBean.current_page;
                    // With page_size 10, a page of 7 items sets noMoreData; a full page of 10
                    // leaves it false, so one more request may return an empty page before loading
                    // stops.
                    noMoreData = (items.size() < dataBean.page_size);

                    if (isRefresh) {
                        // A refresh replaces the list, while a load-more appends to what is
                        // already there.
                        serviceItems.clear();
                    }

                    if (!items.isEmpty()) {
                        serviceItems.addAll(items);
                    }

                    refreshList();
                }, throwable -> {
                    // On failure serviceItems, currentPage and noMoreData stay as they were, so
                    // the next load-more asks for the same page again; the message is shown as a
                    // short toast.
                    Timber.tag(TAG).e(throwable);
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    showShortToast(throwable.getMessage());
                });
    }

    private void refreshList() {
        // The adapter is built on the first successful response, wrapping serviceItems directly.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<ServiceListResponse.DataBean.ItemBean>(
                    getActivity(),
                    R.layout.item_service,
                    serviceItems
            ) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder,
                                                       final ServiceListResponse.DataBean.ItemBean bean,
                                                       int index) {
                    // One listener per row is shared by three views and switches on view id; it
                    // captures this row's bean, so the cover and details both open bean.url and
                    // contact dials bean.tel.
                    View.OnClickListener clickListener = v -> {
                        switch (v.getId()) {
                            case R.id.tv_service_details:
                            case R.id.iv_service_cover:
                                WebViewParameter parameter = new WebViewParameter();
                                parameter.showProgress = true;
                                parameter.showWebPageTitle = false;
                                // This fixed title is shown in place of the web page's own title,
                                // since showWebPageTitle is false.
                                parameter.customTitle = "查看详情";
                                parameter.reloadable = true;
                                parameter.canHistoryGoBackOrForward = true;
                                parameter.url = bean.url;
                                WebViewActivity.showActivity(getActivity(), parameter);
                                break;
                            case R.id.tv_contact:
                                IntentUtil.dialPhone(getActivity(), bean.tel);
                                break;
                        }
                    };

                    holder.setText(R.id.tv_service_name, bean.name);
                    holder.setText(R.id.tv_service_content, bean.desc);
                    ImageLoader.loadImage((ImageView) holder.getView(R.id.iv_service_cover), bean.pic);
                    holder.setOnClickListener(R.id.tv_contact, clickListener);
                    holder.setOnClickListener(R.id.tv_service_details, clickListener);
                    holder.setOnClickListener(R.id.iv_service_cover, clickListener);
                }
            };
        } else {
            // An existing adapter is handed the same list again after it changed.
            adapter.setData(serviceItems);
        }

        // The wrapper is created only once; later loads reuse it, or attach it to a recreated
        // list view.
        if (loadMoreWrapper == null) {
            loadMoreWrapper = new LoadMoreWrapper(getActivity(), adapter);
            loadMoreWrapper.setOnLoadListener(this);
            recyclerView.setAdapter(loadMoreWrapper);
        } else if (recyclerView.getAdapter() != loadMoreWrapper) {
            recyclerView.setAdapter(loadMoreWrapper);
        }

        // Marks the end of the list when the last page came back short.
        if (noMoreData) {
            loadMoreWrapper.showNoMoreData();
        }
        // Toggles the empty-state view by whether serviceItems is empty, after both a refresh and
        // an append.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_services, serviceItems.isEmpty());
    }

    @Override
    public void onRefresh() {
        loadServices(true);
    }

    @Override
    public void onRetry() {
        // A retry behaves as a refresh and starts again from page 1.
        loadServices(true);
    }

    @Override
    public void onLoadMore() {
        // Once the end was reached, the end marker is shown again instead of sending a request;
        // otherwise the next page, currentPage + 1, is requested.
        if (noMoreData) {
            loadMoreWrapper.showNoMoreData();
        } else {
            loadServices(false);
        }
    }

    /**
     * Stores the id under the key onCreate reads, so fragments built any other way fail in
     * onCreate.
     */
    public static ServiceFragment newInstance(int serviceTypeId) {
        ServiceFragment fragment = new ServiceFragment();
        Bundle args = new Bundle();
        args.putInt("service_type_id", serviceTypeId);
        fragment.setArguments(args);
        return fragment;
    }
}
