/*
 * Shows a neighbourhood or school feed: a header row with a new-notice card and a horizontal topic
 * strip, followed by a paged list of posts. On refresh it fetches the topics, the latest notice
 * and page one of the posts in parallel, then rebuilds `items` around a placeholder at index 0
 * that always stands for the header. `LoadMoreWrapper` asks for later pages through `onLoadMore`,
 * and `currentPage` and `hasMore` carry paging state between calls. While the screen is resumed,
 * the newest notice is polled every three seconds. Post changes made elsewhere arrive through the
 * overridden update hooks and are applied in place unless this class published them.
 */
package com.dortaria.backhome.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.nekocode.rxlifecycle.LifecycleEvent;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.DynamicItemBean;
import com.dortaria.backhome.community.api.result.DynamicListResponse;
import com.dortaria.backhome.community.api.result.DynamicMessageListResponse;
import com.dortaria.backhome.community.api.result.TopicBean;
import com.dortaria.backhome.community.api.result.TopicListResponse;
import com.dortaria.backhome.community.config.DynamicParamConfig;
import com.dortaria.backhome.community.listener.DefaultOnDynamicOperationAdapter;
import com.dortaria.backhome.community.util.DynamicHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.AbstractRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.MultiItemTypeAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.base.ItemViewDelegate;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Receives row clicks from the adapter, and load and retry events from `LoadMoreWrapper`, which
 * are routed to `onItemClick`, `onLoadMore` and `onRetry`.
 */
public class CommunityMainActivity extends BaseDynamicActivity implements AbstractRecyclerViewAdapter.OnItemClickListener, LoadMoreWrapper.OnLoadListener {
    private static final String  TAG             = "CommunityMainActivity";
    private static final int     TYPE_NONE       = 0;
    /**
     * `onCreate` accepts only these two values. TYPE_HOUSEHOLD must also carry a community id, and
     * TYPE_SCHOOL a role.
     */
    private static final int     TYPE_HOUSEHOLD  = 1;
    private static final int     TYPE_SCHOOL     = 2;
    private              String  title;
    private              int     dynamicType;
    private              String  role;
    private              String  babyId;
    private              String  communityId;
    private              Button  publishButton;
    private              RecyclerView recyclerView;
    private              SwipeRefreshLayout swipeRefreshLayout;
    private              MultiItemTypeAdapter<Object> itemAdapter;
    private              LoadMoreWrapper    loadMoreWrapper;
    private              SpaceItemDecoration spaceItemDecoration;
    private              OnRecyclerViewItemClickListener topicClickListener;
    /**
     * Page number the server reported for the last loaded page. The next load-more request asks
     * for `currentPage + 1`.
     */
    private              int     currentPage;
    /**
     * True while the last page came back full, meaning it held at least `page_size` items. When
     * false, the load-more footer shows its no-more-data state.
     */
    private              boolean hasMore;
    /**
     * Newest unread notice shown in the header card. Null hides the card. It is written by both
     * the poll and `refreshData`.
     */
    private              DynamicMessageListResponse.DataBean.ItemBean newMessage;
    /**
     * Cached in `initViews` and passed to every post binding, so the colour is not looked up again
     * per row.
     */
    private              int     highlightColor;
    /**
     * Adapter data. Index 0 is a plain Object added by `resetItems` as the header slot, and every
     * later entry is a post, so list indexes and adapter positions line up.
     */
    private final        List<Object> items  = new ArrayList<>();
    /**
     * The topic adapter built in `bindHeader` is handed this same list, so it is cleared and
     * refilled in place rather than replaced.
     */
    private final        List<TopicBean> topics = new ArrayList<>();
    /**
     * Handles the buttons inside each post row. Like, topic and comment taps act, while
     * comment-item and share taps do nothing.
     */
    private DefaultOnDynamicOperationAdapter operationListener = new DefaultOnDynamicOperationAdapter(this) {
        @Override
        public void onLikeClick(int position, DynamicItemBean item) {
            // The callback looks the post up again by id, because the list may have been refreshed
            // or reordered while the like request was running. It skips the update if the post is
            // gone.
            DynamicHelper.likeDynamic(CommunityMainActivity.this, String.valueOf(item.post_id), (postId, likeCount) -> {
                int index = DynamicHelper.indexOfPost(items, postId);
                if (index >= 0) {
                    DynamicItemBean post = (DynamicItemBean) items.get(index);
                    post.like_count = likeCount;
                    // Flips the local like flag instead of reading it from the server. The count
                    // comes from the callback.
                    post.is_like = !post.is_like;
                    loadMoreWrapper.notifyItemChanged(index);
                }
            });
        }

        @Override
        public void onTopicClick(int position, DynamicItemBean dynamic) {
            TopicDetailActivity.launch(CommunityMainActivity.this, dynamic.topic, dynamicType);
        }

        @Override
        public void onCommentClick(int position, DynamicItemBean item) {
            // The post id is sent as a string, and the feed type lets the detail screen know which
            // feed it belongs to.
            DynamicDetailActivity.start(CommunityMainActivity.this, String.valueOf(item.post_id), dynamicType);
        }

        @Override
        public void onCommentItemClick(int parentPosition, DynamicItemBean item, int position) {
            // no op
        }

        @Override
        public void onShareClick(int position, DynamicItemBean item) {
            //no op
        }
    };

    /**
     * Builds the launch intent. Role and baby id are always added, while the community id and a
     * type-specific title are added only where the switch below sets them.
     */
    public static void start(Context context, int dynamicType, @DynamicParamConfig.RoleType String role, String babyId, String communityId) {
        Intent intent = new Intent(context, CommunityMainActivity.class);
        intent.putExtra("dynamic_type", dynamicType);
        intent.putExtra("dynamic_role", role);
        intent.putExtra("baby_id", babyId);
        String title = "";
        // Any type other than 1 or 2 leaves the title empty and adds no community id; `onCreate`
        // then rejects the type.
        switch (dynamicType) {
            case TYPE_HOUSEHOLD:
                title = "社区";
                intent.putExtra("community_id", communityId);
                break;
            case TYPE_SCHOOL:
                title = "校园动态";
                break;
        }
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_community_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An empty or missing title falls back to the default string resource.
        title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.community_main_title);
        }
        // A missing extra is treated as a neighbourhood feed, which then still needs a community
        // id.
        dynamicType = getIntent().getIntExtra("dynamic_type", TYPE_HOUSEHOLD);
        if (dynamicType != TYPE_HOUSEHOLD && dynamicType != TYPE_SCHOOL) {
            throw new IllegalArgumentException("dynamicType must be 1 or 2");
        }
        // The post-row listener is told the feed type before any row can be bound, so actions it
        // starts carry the right type.
        operationListener.setFromType(dynamicType);
        role = getIntent().getStringExtra("dynamic_role");
        if (dynamicType == TYPE_SCHOOL && TextUtils.isEmpty(role)) {
            throw new IllegalArgumentException("role cannot be null when dynamicType is TYPE_SCHOOL");
        }
        babyId = getIntent().getStringExtra("baby_id");
        // A parent role needs a baby id whatever the feed type, because `refreshData` and
        // `loadList` send it as a request parameter.
        if (TextUtils.equals(role, "parent") && TextUtils.isEmpty(babyId)) {
            throw new IllegalArgumentException("babyId cannot not null when role is ROLE_PARENT");
        }
        communityId = getIntent().getStringExtra("community_id");
        if (dynamicType == TYPE_HOUSEHOLD && TextUtils.isEmpty(communityId)) {
            throw new IllegalArgumentException("communityId cannot not null when dynamicType is TYPE_HOUSEHOLD");
        }

        // All extras are read and checked before the base class is set up. After that, views must
        // exist before listeners are attached and before `initData` reaches the swipe layout and
        // adapter.
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void onResume() {
        // The interval starts at zero delay, so the first poll runs right away, then again every
        // three seconds. Each failed poll is logged and turned into an empty stream so the
        // interval keeps going. The chain is bound to the PAUSE event, and each `onResume` starts
        // a new one. The poll reads the stored notice timestamp but never saves a new one; only
        // `refreshData` does.
        super.onResume();
        // 每三秒获取是否有新消息
        io.reactivex.Observable.interval(0L, 3L, TimeUnit.SECONDS)
                .flatMap(t -> RetrofitManager.getInstance().get(DynamicApi.class)
                        .getNotices(DynamicHelper.getMessageTimestamp(),
                                1, 1, GlobalTokenHolder.getToken())
                        .doOnError(e -> Timber.tag(TAG).e(e))
                        .onErrorResumeNext(Observable.<DynamicMessageListResponse>empty()))
                .compose(RxUtil.applySchedulers())
                .compose(RxUtil.bindLifeCycle(this, LifecycleEvent.PAUSE))
                .subscribe(response -> {
                    // A failed, empty or malformed response clears `newMessage`, so the card hides
                    // until a notice appears again.
                    if (response != null && response.code == 0 && response.data != null
                            && response.data.items != null && !response.data.items.isEmpty()) {
                        newMessage = response.data.items.get(0);
                    } else {
                        newMessage = null;
                    }
                    // With zero initial delay the poll can answer before the first refresh has
                    // built the adapter. Position 0 is the header, so only the notice card is
                    // rebound.
                    if (loadMoreWrapper != null) {
                        loadMoreWrapper.notifyItemChanged(0);
                    }
                }, e -> Timber.tag(TAG).e(e));
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, title);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        recyclerView = findViewById(R.id.rv_index);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Adds 12 dp of vertical space between feed rows.
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 12), 0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        publishButton = findViewById(R.id.btn_right);
        publishButton.setText(R.string.community_main_publish);
        publishButton.setTextSize(14);
        publishButton.setTextColor(getResources().getColor(R.color.c_FF0628));
        publishButton.setVisibility(View.VISIBLE);
        // Read once here and reused for every row bound in `bindItem`.
        highlightColor = getResources().getColor(R.color.c_FF3752);
    }

    private void initListeners() {
        // Reloads topics, notice and page one together, not just the post list.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refreshData(); // 下拉刷新会重新加载第一页
        });
        publishButton.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loads are held while the list is moving and resumed once it settles, so
                // fling scrolling does not start requests for rows that pass by.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(CommunityMainActivity.this).pauseRequests();
                } else {
                    Glide.with(CommunityMainActivity.this).resumeRequests();
                }
            }
        });
    }

    private void initData() {
        // The header slot is in place before any response arrives, which the size check in
        // `addDynamic` relies on. `refreshData` resets the list again when its data lands.
        resetItems();
        refreshData();
    }

    private void resetItems() {
        items.clear();
        items.add(new Object()); // 用于适配RecyclerVIew呈现头部
    }

    private void refreshData() {
        // The dialog is dismissed in both the success and error handlers below.
        LoadDialog.show(this);
        io.reactivex.Observable<TopicListResponse> topicObservable = RetrofitManager.getInstance()
                .get(DynamicApi.class)
                .getTopics(dynamicType,
                        GlobalTokenHolder.getToken());

        // This shadows the field and is null unless the role is parent. The map below adds
        // `babyId` only in that same case.
        String babyId = TextUtils.equals(role, "parent") ? this.babyId : null;
        Map<String, String> params = new HashMap<>();
        // Parameters follow the feed type. A school feed sends the role, a parent role sends the
        // baby id, and a neighbourhood feed sends the community id.
        if (dynamicType == TYPE_SCHOOL) {
            params.put("role", role);
        }
        if (TextUtils.equals(role, "parent")) {
            params.put("babyId", babyId);
        }
        if (dynamicType == TYPE_HOUSEHOLD) {
            params.put("communityId", communityId);
        }
        io.reactivex.Observable<DynamicListResponse> dynamicObservable = RetrofitManager.getInstance()
                .get(DynamicApi.class)
                .refreshDynamics(1,
                        dynamicType,
                        params,
                        GlobalTokenHolder.getToken());

        io.reactivex.Observable<DynamicMessageListResponse> messageObservable = RetrofitManager.getInstance()
                .get(DynamicApi.class)
                .getNotices(DynamicHelper.getMessageTimestamp(),
                        1, 1, GlobalTokenHolder.getToken());

        // `zip` emits once, after all three requests have answered. If any one fails, none of the
        // results are used and the error handler runs. The combiner files each part in a
        // SparseArray: 0 for topics, 1 for the notice, 2 for the posts. A missing key tells the
        // subscriber that part was not delivered.
        Observable.zip(topicObservable, messageObservable, dynamicObservable, (topicResponse, messageResponse, listResponse) -> {
            SparseArray<Object> results = new SparseArray<>();
            // A failed topic call leaves key 0 absent, so the current topics stay. A successful
            // empty answer stores an empty list, which later clears the strip.
            if (topicResponse != null && topicResponse.code == 0) {
                if (topicResponse.data != null && !topicResponse.data.isEmpty()) {
                    results.put(0, topicResponse.data);
                } else {
                    results.put(0, new ArrayList<TopicBean>());
                }
            }
            // On success the server time is saved as the next notice timestamp. The notice itself
            // is stored only when the list is non-empty. The remove calls act on a fresh array, so
            // key 1 just stays absent.
            if (messageResponse != null) {
                if (messageResponse.code == 0 && messageResponse.data != null) {
                    DynamicHelper.saveMessageTimestamp(messageResponse.data.time);
                    if (messageResponse.data.items != null && !messageResponse.data.items.isEmpty()) {
                        results.put(1, messageResponse.data.items.get(0));
                    } else {
                        results.remove(1);
                    }
                }
            } else {
                results.remove(1);
            }
            // The list is replaced by page 1, so paging restarts only now that it has arrived.
            currentPage = 0;
            // On a failed list call, `hasMore` keeps its old value and key 2 stays absent, so the
            // feed ends up holding only the header.
            if (listResponse != null && listResponse.code == 0) {
                if (listResponse.data != null) {
                    currentPage = listResponse.data.current_page;
                    if (listResponse.data.item != null) {
                        // For example, a `page_size` of 10 with 10 items returned means more may
                        // follow, while 7 items means the end was reached.
                        hasMore = listResponse.data.item.size() >= listResponse.data.page_size;
                        results.put(2, listResponse.data.item);
                    } else {
                        hasMore = false;
                    }
                } else {
                    results.remove(2);
                }
            }
            return results;
        }).compose(RxUtil.compose(this))
                .subscribe(results -> {
                    // Page one replaces everything, so the list is cut back to the header slot
                    // before the new posts are added.
                    resetItems();
                    List<TopicBean> topicList = (List<TopicBean>) results.get(0);
                    // Null here means the topic call failed, and the old topics are kept.
                    if (topicList != null) {
                        topics.clear();
                        topics.addAll(topicList);
                    }
                    // An absent key gives null, which hides the notice card.
                    newMessage = (DynamicMessageListResponse.DataBean.ItemBean) results.get(1);
                    List<DynamicItemBean> dynamicList = (List<DynamicItemBean>) results.get(2);
                    if (dynamicList != null) {
                        items.addAll(dynamicList);
                    }
                    updateAdapter();
                    LoadDialog.dismiss();
                    // Stops the pull-to-refresh spinner whether the refresh was started by a swipe
                    // or not.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable, "accept: ");
                    LoadDialog.dismiss();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    // 加载动态，包括第一页和后续页加载
    private void loadList(boolean isFirstPage) {
        // Restarting at page 0 makes the request below ask for page 1, and `hasMore` is assumed
        // true until the answer says otherwise.
        if (isFirstPage) {
            currentPage = 0;
            hasMore = true;
        }
        LoadDialog.show(this);
        String babyId = null;
        if (TextUtils.equals(role, "parent")) {
            babyId = this.babyId;
        }
        Map<String, String> params = new HashMap<>();
        if (dynamicType == TYPE_SCHOOL) {
            params.put("role", role);
        }
        if (TextUtils.equals(role, "parent")) {
            params.put("babyId", babyId);
        }
        if (dynamicType == TYPE_HOUSEHOLD) {
            params.put("communityId", communityId);
        }
        // For example, with `currentPage` at 2 this asks for page 3.
        // `ResponseHandler.handleResponse` turns the response into its data part before the
        // subscriber sees it.
        RetrofitManager.getInstance()
                .get(DynamicApi.class)
                .refreshDynamics(currentPage + 1,
                        dynamicType,
                        params,
                        GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(result -> {
                    LoadDialog.dismiss();
                    // For a first page the list is reset only once the answer has arrived, so the
                    // old posts stay visible while loading.
                    if (isFirstPage) {
                        resetItems();
                    }
                    if (result != null) {
                        currentPage = result.current_page;
                        if (result.item != null) {
                            // Uses the same full-page rule as `refreshData`.
                            hasMore = result.item.size() >= result.page_size;
                            items.addAll(result.item);
                        } else {
                            hasMore = false;
                        }
                    }

                    updateAdapter();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    // Unlike `refreshData`, a failed page load also shows the error message as a
                    // toast.
                    showShortToast(throwable.getMessage());
                });
    }

    private void bindHeader(CommonRecyclerViewHolder holder) {
        // Runs every time the header row is bound, including each three-second poll that calls
        // `notifyItemChanged(0)`.
        if (newMessage != null) {
            holder.setVisible(R.id.card_new_msg_notify, true);
            holder.setOnClickListener(R.id.card_new_msg_notify, this);
            // With no trigger user, an empty string is passed in place of an avatar URL.
            ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_new_msg_head), newMessage.trigger_user != null ? newMessage.trigger_user.avatar : "");
            holder.setText(R.id.tv_new_msg, newMessage.content);
        } else {
            holder.setVisible(R.id.card_new_msg_notify, false);
        }
        if (!topics.isEmpty()) {
            RecyclerView rvTopic = (RecyclerView) holder.getView(R.id.rv_guess_you_like);
            // The horizontal layout manager is set again on every bind.
            rvTopic.setLayoutManager(new LinearLayoutManager(CommunityMainActivity.this, LinearLayoutManager.HORIZONTAL, false));
            // The decoration is created once and removed before it is added again, so repeated
            // binds never stack extra spacing on the topic strip.
            if (spaceItemDecoration != null) {
                rvTopic.removeItemDecoration(spaceItemDecoration);
            } else {
                spaceItemDecoration = new SpaceItemDecoration(0,
                        DensityUtil.dp2px(CommunityMainActivity.this, 10),
                        SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Horizontal);
            }
            rvTopic.addItemDecoration(spaceItemDecoration);
            // The touch listener is created once and removed before it is added again, for the
            // same reason. Because it captures the first `rvTopic`, it stays tied to that view.
            if (topicClickListener != null) {
                rvTopic.removeOnItemTouchListener(topicClickListener);
            } else {
                topicClickListener = new OnRecyclerViewItemClickListener(rvTopic) {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder vh) {
                        int position = vh.getAdapterPosition();
                        // Ignores taps on a row whose position is not yet settled.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        TopicBean topic = topics.get(position);
                        TopicDetailActivity.launch(CommunityMainActivity.this, topic, dynamicType);
                    }

                    @Override
                    public void onItemLongClick(RecyclerView.ViewHolder vh) {
                        // no op
                    }
                };
            }
            rvTopic.addOnItemTouchListener(topicClickListener);
            // A new adapter is made on each bind over the shared `topics` list, so the strip
            // always shows its current contents.
            rvTopic.setAdapter(new CommonRecyclerViewAdapter<TopicBean>(CommunityMainActivity.this, R.layout.item_topic_choose_you_like, topics) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, TopicBean item, int position) {
                    holder.setText(R.id.tv_topic_name, item.name);
                    holder.setText(R.id.tv_topic_description, item.desc);
                    ImageView ivCover = (ImageView) holder.getView(R.id.iv_cover);
                    RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .placeholder(R.mipmap.shuqu_placeholder)
                            .error(R.mipmap.shuqu_placeholder)
                            .transform(new RoundedCorners(DensityUtil.dp2px(CommunityMainActivity.this, 3)));
                    ImageLoader.loadImage(ivCover, item.image, options);
                }
            });
            // The "more" link is wired only when there are topics, because the whole block is
            // hidden otherwise.
            holder.setOnClickListener(R.id.tv_more, this);
        }
        // Hides the topic block when the list is empty, including after a successful refresh
        // returned no topics.
        holder.setVisible(R.id.ll_guess_you_like, !topics.isEmpty());
    }

    private void updateAdapter() {
        // The first call builds the adapter with two delegates. Later calls hand over the same
        // `items` list again.
        if (itemAdapter == null) {
            itemAdapter = new MultiItemTypeAdapter<>(this, items);
            // 增加头部
            itemAdapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_community_top;
                }

                @Override
                public boolean isForViewType(Object item, int position) {
                    // The header is matched by position alone, because its slot holds a plain
                    // Object.
                    return position == 0;
                }

                @Override
                public void convert(CommonRecyclerViewHolder holder, Object item, int position) {
                    bindHeader(holder);
                }
            });
            // 增加正常列表
            itemAdapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_dynamic;
                }

                @Override
                public boolean isForViewType(Object item, int position) {
                    // Only non-header rows holding a post are bound as posts.
                    return position > 0 && item instanceof DynamicItemBean;
                }

                @Override
                public void convert(CommonRecyclerViewHolder holder, Object item, int position) {
                    bindItem(holder, (DynamicItemBean) item);
                }
            });
            itemAdapter.setOnItemClickListener(this);
        } else {
            // `setData` receives the same `items` instance the adapter was built with.
            itemAdapter.setData(items);
        }
        if (loadMoreWrapper == null) {
            loadMoreWrapper = new LoadMoreWrapper(this, itemAdapter);
            loadMoreWrapper.setOnLoadListener(this);
            recyclerView.setAdapter(loadMoreWrapper);
        } else {
            loadMoreWrapper.notifyDataSetChanged();
        }

        // Marks the footer as finished. This applies only when `hasMore` is false, since nothing
        // here clears the mark.
        if (!hasMore) {
            loadMoreWrapper.showNoMoreData();
        }
    }

    private void bindItem(CommonRecyclerViewHolder h, DynamicItemBean item) {
        // The holder's adapter position is passed along as the row index, and it matches the index
        // in `items`. The false flag and the shared listener are the same for every row.
        DynamicHelper.bindDynamicItem(item, h, h.getAdapterPosition(), highlightColor, false, operationListener);
    }

    @Override
    public void onRetry() {
        // A retry from the footer reloads everything from page one through `refreshData`.
        refreshData();
    }

    @Override
    public void onLoadMore() {
        // When the last page was short, the footer is set to no-more-data and no request is made.
        if (hasMore) {
            loadList(false);
        } else {
            loadMoreWrapper.showNoMoreData();
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                // A neighbourhood feed (type 1) publishes without a role. The baby id goes along
                // only for a parent.
                String role = dynamicType == 1 ? null : CommunityMainActivity.this.role;
                // A parent's baby id is passed on to the publish screen, and other roles pass
                // null.
                String babyId = TextUtils.equals(CommunityMainActivity.this.role, "parent") ? CommunityMainActivity.this.babyId : null;
                PublishDynamicActivity.start(CommunityMainActivity.this, dynamicType, role, babyId, communityId);
                break;
            case R.id.card_new_msg_notify:
                DynamicMessageListActivity.start(this, dynamicType);
                break;
            case R.id.tv_more:
                TopicListActivity.launch(this, dynamicType);
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        // The header slot is a plain Object, so tapping it does nothing here.
        Object item = items.get(holder.getAdapterPosition());
        if (item instanceof DynamicItemBean) {
            DynamicDetailActivity.start(this, String.valueOf(((DynamicItemBean) item).post_id), dynamicType);
        }
    }

    @Override
    public void updateDetail(String postId, String publisher) {
        // Changes published by this same class are ignored, because this screen has already
        // applied them. The other hooks below follow the same rule.
        if (TextUtils.equals(publisher, getClass().getSimpleName())) {
            return;
        }
        int index = DynamicHelper.indexOfPost(items, postId);
        if (index >= 0) {
            RetrofitManager.getInstance()
                    .get(DynamicApi.class)
                    .getDynamicDetail(postId, GlobalTokenHolder.getToken())
                    .map(ResponseHandler::handleResponse)
                    .compose(RxUtil.compose(this))
                    .subscribe(result -> {
                        // The post is looked up again after the detail arrives, since the list may
                        // have changed during the request. The fetched detail replaces the old
                        // entry.
                        int current = DynamicHelper.indexOfPost(items, postId);
                        if (result != null && current >= 0) {
                            items.set(current, result);
                            loadMoreWrapper.notifyItemChanged(current);
                        }
                    }, throwable -> {
                        Timber.tag(TAG).e(throwable);
                        showShortToast(throwable.getMessage());
                    });
        }
    }

    @Override
    public void removeDynamic(String postId, int position, String publisher) {
        if (TextUtils.equals(publisher, getClass().getSimpleName())) {
            return;
        }
        // The post is found by id, and the position argument is not used.
        int index = DynamicHelper.indexOfPost(items, postId);
        if (index >= 0) {
            items.remove(index);
            loadMoreWrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void addDynamic(String postId, int position, String publisher) {
        if (TextUtils.equals(publisher, getClass().getSimpleName())) {
            return;
        }
        DynamicHelper.loadNewDynamic(this, postId, (DynamicHelper.NewDynamicCallback) newDynamic -> {
            // After resetItems the size is at least 1. The new post goes directly below the
            // header, so it appears first. The detail may answer before the list is built, or name
            // a post the list already holds (a refresh may have loaded it): skip it then.
            if (items.size() >= 1 && loadMoreWrapper != null && DynamicHelper.indexOfPost(items, postId) < 0) {
                items.add(1, newDynamic);
                loadMoreWrapper.notifyItemInserted(1);
            }
        });
    }

    @Override
    public void updateLikeCount(String postId, int likeCount, String publisher) {
        // The like flag is flipped and the count comes from the argument, which matches
        // `onLikeClick`.
        if (TextUtils.equals(publisher, getClass().getSimpleName())) {
            return;
        }
        int index = DynamicHelper.indexOfPost(items, postId);
        if (index >= 0) {
            DynamicItemBean item = (DynamicItemBean) items.get(index);
            item.like_count = likeCount;
            item.is_like = !item.is_like;
            loadMoreWrapper.notifyItemChanged(index);
        }
    }

    @Override
    public void removeComment(String postId, String commentId, int postCommentsCount, String publisher) {
        if (TextUtils.equals(publisher, getClass().getSimpleName())) {
            return;
        }
        int index = DynamicHelper.indexOfPost(items, postId);
        if (index >= 0) {
            DynamicItemBean item = (DynamicItemBean) items.get(index);
            // The comment is removed only when it is found. The count below is still taken from
            // the argument either way.
            int commentIndex = DynamicHelper.indexOfComment(item.comments, commentId);
            if (commentIndex >= 0) {
                item.comments.remove(commentIndex);
            }
            // The total comes from the caller rather than from counting the list, because the list
            // may hold only some of the comments.
            item.comments_count = postCommentsCount;
            loadMoreWrapper.notifyItemChanged(index);
        }
    }
}
