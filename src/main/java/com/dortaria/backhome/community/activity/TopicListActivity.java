/*
 * Shows the topics for one dynamic type (1 or 2, taken from the intent) in a two-column grid and
 * opens TopicDetailActivity for the tapped topic. Topics are fetched through DynamicApi with the
 * global token, on first create and on every pull-to-refresh. The topics list is shared by the
 * adapter and the click handler. Each successful load clears and refills it in place, then either
 * creates the adapter (first time) or notifies it. Success and failure both dismiss the load
 * dialog and stop the refresh spinner.
 */
package com.dortaria.backhome.community.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.TopicBean;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.GridCellSpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.util.DensityUtil;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import timber.log.Timber;

public class TopicListActivity extends BaseAppActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "TopicListActivity";

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private CommonRecyclerViewAdapter<TopicBean> adapter;
    private int dynamicType;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_topic_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is the same check TopicDetailActivity makes, and the value is passed on to it
        // unchanged. The -1 default turns a missing extra into an exception.
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != 2 && dynamicType != 1) {
            throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
        }
        super.onCreate(savedInstanceState);
        setupViews();
        setupListeners();
        // The first load runs after setupViews, because its callbacks use swipeRefreshLayout and
        // recyclerView.
        loadTopics();
    }

    private void setupViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.community_topic_list));
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        recyclerView = findViewById(R.id.rv_topic);
        // There are two vertical columns. The decoration below uses the same span count of 2, with
        // 10dp gaps between cells.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));

        recyclerView.addItemDecoration(new GridCellSpaceItemDecoration(2, DensityUtil.dp2px(this, 10.0F), false));
    }

    private void setupListeners() {
        recyclerView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                // The position can be NO_POSITION while the list is being re-laid out, so the tap
                // is dropped. Otherwise it indexes topics directly, because the adapter is backed
                // by that same list.
                int position = vh.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                TopicBean topic = topics.get(position);
                TopicDetailActivity.launch(TopicListActivity.this, topic, dynamicType);
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {

            }
        });
        // The activity itself is the refresh listener; onRefresh simply reruns loadTopics.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void loadTopics() {
        // The dialog is shown on every load, including pull refreshes, so it can appear together
        // with the refresh spinner.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(DynamicApi.class)
                .getTopics(dynamicType, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(resultTopics -> {
                    LoadDialog.dismiss();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // The empty view is toggled from the result: a null or empty list shows it.
                    LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_topic, resultTopics == null || resultTopics.isEmpty());
                    // The list is cleared even when the result is empty, so topics from an earlier
                    // load disappear. It is cleared in place rather than replaced, because the
                    // adapter holds this same list object.
                    topics.clear();
                    if (resultTopics != null && !resultTopics.isEmpty()) {
                        topics.addAll(resultTopics);
                    }
                    updateAdapter();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // On failure, topics and the adapter are left as they were, so the last loaded
                    // topics stay on screen while the error message shows as a toast.
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * This one final list is handed to the adapter on its first creation and is read by the item
     * click handler. It must only be mutated, never reassigned.
     */
    private final List<TopicBean> topics = new ArrayList<>();

    private void updateAdapter() {
        // The adapter is created on the first successful load; later loads only call
        // notifyDataSetChanged on the refilled list.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<TopicBean>(this, R.layout.item_topic_choose, topics) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, TopicBean data, int position) {
                    holder.setText(R.id.tv_topic_name, data.name);
                    holder.setText(R.id.tv_topic_description, data.desc);
                    ImageView ivCover = (ImageView) holder.getView(R.id.iv_cover);

                    // The cover is center-cropped first, then given 3dp rounded corners on all
                    // sides. The same placeholder shows while loading and on error.
                    MultiTransformation<Bitmap> transformation = new MultiTransformation<>(new CenterCrop(), new RoundedCornersTransformation(DensityUtil.dp2px(TopicListActivity.this, 3.0F), 0, RoundedCornersTransformation.CornerType.ALL));
                    RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .transform(transformation)
                            .placeholder(R.mipmap.shuqu_placeholder)
                            .error(R.mipmap.shuqu_placeholder)
                            .priority(Priority.NORMAL);
                    ImageLoader.loadImage(ivCover, data.image, requestOptions);
                }
            };
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        loadTopics();
    }

    /**
     * The caller must pass 1 or 2, or onCreate throws.
     */
    public static void launch(Context context, int dynamicType) {
        Intent intent = new Intent(context, TopicListActivity.class);
        intent.putExtra("dynamic_type", dynamicType);
        context.startActivity(intent);
    }
}
