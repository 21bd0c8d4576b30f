/*
 * Shows a paged list of purchasable functions for one baby, identified by the id and name in the
 * launching intent, and leads either to a function's details or straight to payment. onCreate
 * checks the extras, sets up the views and requests page 1. fetchFunctions asks UserApi for a
 * page, and its success handler merges the result into functionItems, currentPage and noMoreData
 * before updateList rebinds the adapters. Pull-to-refresh and retry reload from page 1, while the
 * load-more footer asks for the next page until noMoreData is set. The item list and the paging
 * fields are shared by the request callback, the row adapter and the click handlers.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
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
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.FunctionItem;
import com.dortaria.backhome.myself.api.result.FunctionListResponse;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.AbstractRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class OpenFunctionActivity extends BaseAppActivity implements SwipeRefreshLayout.OnRefreshListener,
        AbstractRecyclerViewAdapter.OnItemClickListener, LoadMoreWrapper.OnLoadListener {
	private static final String TAG = "OpenFunctionActivity";
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;

	private CommonRecyclerViewAdapter<FunctionItem> adapter;
	private LoadMoreWrapper loadMoreWrapper;

	/**
	 * Backing list handed to the adapter when it is created; it is cleared and appended in place,
	 * so the adapter and onItemClick index the same items.
	 */
	private final List<FunctionItem> functionItems = new ArrayList<>();
	/**
	 * Page number last reported by the server; a load-more asks for currentPage + 1.
	 */
	private int currentPage;
	/**
	 * Set when a page comes back empty or shorter than page_size, which stops load-more requests
	 * until a refresh recomputes it.
	 */
	private boolean noMoreData;

	private Pair<Integer, String> baby;  // id, name

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_open_function;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are required and are checked before super.onCreate, so an invalid launch
		// throws before any base setup runs.
		Intent intent = getIntent();
		int babyId = intent.getIntExtra("baby_id", 0);
		if (babyId <= 0) {
			throw new IllegalArgumentException("babyId cannot is illegal");
		}

		String babyName = intent.getStringExtra("baby_name");
		if (TextUtils.isEmpty(babyName)) {
			throw new IllegalArgumentException("babyName cannot be null or empty");
		}

		baby = Pair.create(babyId, babyName);

		super.onCreate(savedInstanceState);

		initViews();
		setListeners();
		loadData();
	}

	private void initViews() {
		LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.myself_function_open));

		refreshLayout = findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);

		recyclerView = findViewById(R.id.rv_functions);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 10.0F), 0,
				SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
	}

	private void setListeners() {
		refreshLayout.setOnRefreshListener(this);
	}

	private void loadData() {
		fetchFunctions(true);
	}

	@SuppressLint("CheckResult")
	private void fetchFunctions(boolean refresh) {
		// A refresh always asks for page 1, otherwise the next page, e.g. currentPage 2 gives 3; a
		// refresh shows the swipe spinner, a load-more the modal LoadDialog.
		int requestPage = refresh ? 1 : currentPage + 1;
		if (refresh) {
			refreshLayout.setRefreshing(true);
		} else {
			LoadDialog.show(this);
		}

		// The baby id goes out as a string with the page and token; the map step passes the raw
		// response through ResponseHandler to get the page data.
		RetrofitManager.getInstance().get(UserApi.class).getPackages(String.valueOf(baby.first), requestPage, GlobalTokenHolder.getToken())
				.map(ResponseHandler::handleResponse)
				.compose(RxUtil.compose(this)).subscribe((Consumer<FunctionListResponse.DataBean>) data -> {
			// Both indicators are cleared whichever kind of load ran.
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
			if (LoadDialog.isShowing()) {
				LoadDialog.dismiss();
			}

			// Null data leaves the list and paging untouched but the list is still rebound.
			if (data != null) {
				// A refresh replaces the list; a load-more appends to it.
				if (refresh) {
					functionItems.clear();
				}
				currentPage = data.current_page;
				if (data.items == null || data.items.isEmpty()) {
					noMoreData = true;
				} else {
					functionItems.addAll(data.items);
					// With page_size 10, a full page of 10 keeps paging open, while 7 items set
					// noMoreData.
					noMoreData = data.items.size() < data.page_size;
				}
			}

			updateList();
		}, throwable -> {
			// On failure the list and paging state are left as they were.
			Timber.tag(TAG).e(throwable);

			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
			if (LoadDialog.isShowing()) {
				LoadDialog.dismiss();
			}

			showShortToast(throwable.getMessage());
		});
	}

	private void updateList() {
		// The first call builds the adapter over functionItems; later calls hand it the same list
		// again.
		if (adapter == null) {
			// One set of image options serves every row: full disk caching, center crop, and the
			// same image as placeholder and error image.
			RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).centerCrop()
					.placeholder(R.mipmap.gongnengkaitm).error(R.mipmap.gongnengkaitm);
			adapter = new CommonRecyclerViewAdapter<FunctionItem>(this, R.layout.item_open_function, functionItems) {
				@Override
				protected void convert(CommonRecyclerViewHolder holder, FunctionItem item, int position) {
					holder.setText(R.id.tv_function_name, item.name);
					holder.setText(R.id.tv_function_price, item.price_str);

					ImageView imageView = holder.getView(R.id.iv_function_cover);
					ImageLoader.loadImage(imageView, item.img, requestOptions);

					// The open button goes straight to payment with the item's p_id, while a tap
					// elsewhere on the row opens the details page through onItemClick.
					holder.setOnClickListener(R.id.btn_function_open, v -> PayActivity.start(OpenFunctionActivity.this,
							String.valueOf(item.p_id), baby.first, baby.second));
				}
			};
			adapter.setOnItemClickListener(this);
		} else {
			adapter.setData(functionItems);
		}

		// The wrapper adds the load-more footer around the adapter and is set on the RecyclerView
		// only once; later updates just notify it.
		if (loadMoreWrapper == null) {
			loadMoreWrapper = new LoadMoreWrapper(this, adapter);
			loadMoreWrapper.setOnLoadListener(this);
			recyclerView.setAdapter(loadMoreWrapper);
		} else {
			loadMoreWrapper.notifyDataSetChanged();
		}

		if (noMoreData) {
			loadMoreWrapper.showNoMoreData();
		}

		// Switches the empty view for the list on or off depending on whether any items are
		// loaded.
		LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_functions, functionItems.isEmpty());
	}

	@Override
	public void onRefresh() {
		fetchFunctions(true);
	}

	@Override
	public void onRetry() {
		fetchFunctions(true);
	}

	@Override
	public void onLoadMore() {
		// Called from the footer; once out of data it only shows the end marker again instead of
		// sending a request.
		if (noMoreData) {
			loadMoreWrapper.showNoMoreData();
		} else {
			fetchFunctions(false);
		}
	}

	@Override
	public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
		// Uses the holder's current adapter position to pick the item from functionItems.
		FunctionItem selectedItem = functionItems.get(holder.getAdapterPosition());
		FunctionDetailsActivity.start(this, selectedItem, baby.first, baby.second);
	}

	@Override
	public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
		return false;
	}

	/**
	 * Launcher; babyId must be positive and babyName non-empty, or onCreate throws.
	 */
	public static void start(Context context, int babyId, String babyName) {
		Intent intent = new Intent(context, OpenFunctionActivity.class);
		intent.putExtra("baby_id", babyId);
		intent.putExtra("baby_name", babyName);
		context.startActivity(intent);
	}

}
