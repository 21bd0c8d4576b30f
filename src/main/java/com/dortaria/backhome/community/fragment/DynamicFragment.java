/*
 * Shows community posts either as a paged list for one topic or as a single post with its
 * comments, depending on the arguments built by newInstance or newInstanceById. onCreate reads
 * those arguments, onCreateView builds the views and listeners, and onViewCreated calls loadData;
 * the network callbacks refill dynamicList and then updateAdapter binds DynamicAdapter, which is
 * wrapped in a LoadMoreWrapper only in list mode. Likes, comments and deletions change dynamicList
 * in place, notify whichever adapter is on the RecyclerView, and post sticky EventBus events
 * tagged with the host activity's simple class name. A global layout listener tracks the keyboard
 * height and scrolls the list so the post being commented on stays above the comment input bar.
 */
package com.dortaria.backhome.community.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.activity.DynamicDetailActivity;
import com.dortaria.backhome.community.activity.PersonalInformationActivity;
import com.dortaria.backhome.community.activity.TopicDetailActivity;
import com.dortaria.backhome.community.adapter.DynamicAdapter;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.CommentBean;
import com.dortaria.backhome.community.api.result.DynamicItemBean;
import com.dortaria.backhome.community.api.result.TopicBean;
import com.dortaria.backhome.community.api.result.UserBean;
import com.dortaria.backhome.community.bean.CommentConfig;
import com.dortaria.backhome.community.event.DynamicClickLikeEvent;
import com.dortaria.backhome.community.event.DynamicCommentDeletedEvent;
import com.dortaria.backhome.community.event.DynamicDeletedEvent;
import com.dortaria.backhome.community.event.DynamicDetailChangedEvent;
import com.dortaria.backhome.community.listener.DefaultOnDynamicOperationAdapter;
import com.dortaria.backhome.community.util.DynamicHelper;
import com.dortaria.backhome.community.widget.CommentDialog;
import com.dortaria.backhome.community.widget.CommentListView;
import com.dortaria.backhome.fragment.BaseFragment;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.AbstractRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.KeyboardUtil;
import com.dortaria.lib.base.util.ScreenUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Handles its own send-button clicks and row clicks; a row click opens the detail screen only in
 * list mode.
 */
public class DynamicFragment extends BaseFragment implements View.OnClickListener, AbstractRecyclerViewAdapter.OnItemClickListener {
    private static final String TAG = "DynamicFragment";

    /**
     * Its tree observer carries layoutListener, and onDestroyView removes the listener from this
     * same view.
     */
    private RelativeLayout bodyLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View inputContainer;
    private EditText inputEditText;
    private Button sendButton;

    /**
     * Set by showCommentInput, and set to null when the input is hidden by a touch on the list.
     * sendComment reads its dynamicPosition, and the keyboard listener scrolls only while it is
     * non-null.
     */
    private CommentConfig commentConfig;

    //监听键盘高度
    private int lastKeyboardHeight;
    /**
     * rootHeight and inputContainerHeight are captured by the layout listener each time the
     * keyboard height changes, then used by computeListOffset.
     */
    private int rootHeight;
    private int inputContainerHeight;
    /**
     * Kept in a field so onDestroyView can unregister it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * itemHeight and replyOffset are written only by measureCommentOffset, and only when the
     * target row is on screen; otherwise they keep the earlier measurement.
     */
    private int itemHeight;     //点击的动态条目高度
    private int replyOffset;    //回复偏移


    /**
     * Last page number reported by the server, not a local counter. It is reset to 0 only when a
     * pull refresh succeeds.
     */
    private int currentPage;
    /**
     * Becomes true when a page returns fewer items than page_size or returns no item list. It
     * blocks further load-more requests until a refresh succeeds.
     */
    private boolean reachedEnd;
    private DynamicAdapter adapter;
    private LoadMoreWrapper loadMoreWrapper;
    private TopicBean topic;
    /**
     * True only when the arguments carry a non-empty dynamic_id. Every notify call checks it to
     * choose between the bare adapter and loadMoreWrapper.
     */
    private boolean showingSingleDynamic;
    private String dynamicId;
    private int dynamicType;
    private boolean showComments;
    /**
     * The one list that every load and edit changes in place; it is handed to the adapter when the
     * adapter is created and on each setData.
     */
    private final List<DynamicItemBean> dynamicList = new ArrayList<>();


    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
        if (!showingSingleDynamic) {
            // Looks up the row by the holder's adapter position, not by the position argument. In
            // single-post mode, clicks on the row itself do nothing.
            DynamicItemBean item = dynamicList.get(viewHolder.getAdapterPosition());
            DynamicDetailActivity.start(getActivity(), String.valueOf(item.post_id), dynamicType);
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
        // Long clicks on a whole row are not consumed.
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There are no arguments when newInstance got a null topic or newInstanceById got an empty
        // id. In that case every flag keeps its default and loadData loads nothing.
        Bundle bundle = getArguments();

        if (bundle != null) {
            showComments = bundle.getBoolean("show_comments");
            topic = bundle.getParcelable("topic");
            // The default of -1 makes a missing key fail the check below.
            dynamicType = bundle.getInt("dynamic_type", -1);

            // Only types 1 and 2 are accepted; any other value, including a missing key, throws
            // while the fragment is being created.
            if (dynamicType != 2 && dynamicType != 1) {
                throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
            }

            // 直接显示指定的动态
            if (!TextUtils.isEmpty(bundle.getString("dynamic_id"))) {
                showingSingleDynamic = true;
                dynamicId = bundle.getString("dynamic_id");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_dynamic_list, container, false);
        // initViews must run before bindListeners, because the listeners attach to the views it
        // looks up.
        initViews(rootView);
        bindListeners();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the view exists, since the callbacks touch recyclerView and the
        // adapters.
        loadData();
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops the keyboard listener from running against a view hierarchy that has
        // been torn down.
        if (layoutListener != null && bodyLayout != null) {
            bodyLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        super.onDestroyView();
    }

    private void initViews(View rootView) {
        bodyLayout = rootView.findViewById(R.id.rl_dynamic_body);
        recyclerView = rootView.findViewById(R.id.rv_dynamic);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Adds a 12dp vertical gap between rows.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(DensityUtil.dp2px(getActivity(), 12), 0,
                SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical);
        recyclerView.addItemDecoration(spaceItemDecoration);

        //设置评论控件
        inputContainer = rootView.findViewById(R.id.ll_input_container);
        inputEditText = rootView.findViewById(R.id.et_input);
        sendButton = rootView.findViewById(R.id.btn_send);

        //键盘监听
        registerLayoutListener();
    }

    private void bindListeners() {
        // While the comment bar is visible, a touch on the list hides it and the keyboard. The
        // touch is consumed, so it neither scrolls nor clicks.
        recyclerView.setOnTouchListener((v, event) -> {
            if (inputContainer.getVisibility() == View.VISIBLE) {
                showCommentInput(View.GONE, null);
                return true;
            }
            return false;
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 滑动期间暂停加载图片
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(DynamicFragment.this).pauseRequests();
                } else {
                    Glide.with(DynamicFragment.this).resumeRequests();
                }
            }
        });
        sendButton.setOnClickListener(this);
    }

    public void loadData() {
        // A topic takes precedence over a post id. With neither, nothing is requested and the list
        // stays empty.
        if (topic != null) {
            loadDynamicList(true);
        } else if (showingSingleDynamic) {
            loadSingleDynamic();
        }
    }

    /**
     * 刷新一个动态
     */
    public void refreshDynamic(String postId) {
        // Fetches one post again and swaps it into its slot. Nothing changes if the post is no
        // longer in the list or the response is null; errors show a toast.
        RetrofitManager.getInstance().get(DynamicApi.class).getDynamicDetail(postId, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                    // The index is looked up when the response arrives, so it matches the list as
                    // it is at that moment.
                    int index = DynamicHelper.indexOfPost(dynamicList, postId);
                    if (index >= 0 && dataBean != null) {
                        dynamicList.set(index, dataBean);

                        // Single-post mode notifies the bare adapter; list mode goes through the
                        // wrapper, which is the adapter set on the RecyclerView.
                        if (showingSingleDynamic) {
                            adapter.notifyDataSetChanged();
                        } else {
                            loadMoreWrapper.notifyItemChanged(index);
                        }
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Creates the adapter on the first call, with the listener, the comment flag and the expanded
     * state chosen by mode; later calls only pass the list again through setData.
     */
    private void updateAdapter() {

        if (adapter == null) {
            adapter = new DynamicAdapter(getActivity(), dynamicList, new DynamicListener(getActivity()));
            adapter.setShowComments(showComments);
            adapter.setOnItemClickListener(this);

            if (showingSingleDynamic) {
                adapter.setExpanded(true);
            } else {
                adapter.setExpanded(false);
            }
        } else {
            adapter.setData(dynamicList);
        }

        // Single-post mode sets the bare adapter on every call. List mode creates and sets the
        // wrapper once and afterwards only notifies it.
        if (showingSingleDynamic) {
            recyclerView.setAdapter(adapter);
        } else {
            if (loadMoreWrapper == null) {
                loadMoreWrapper = new LoadMoreWrapper(getActivity(), adapter);
                // Retry reloads page 1, and load-more asks for currentPage + 1 through
                // loadDynamicList.
                loadMoreWrapper.setOnLoadListener(new LoadMoreWrapper.OnLoadListener() {
                    @Override
                    public void onRetry() {
                        loadDynamicList(true);
                    }

                    @Override
                    public void onLoadMore() {
                        loadDynamicList(false);
                    }
                });
                recyclerView.setAdapter(loadMoreWrapper);
            } else {
                loadMoreWrapper.notifyDataSetChanged();
            }

            // Shows the no-more-data footer whenever the last page was short.
            if (reachedEnd) {
                loadMoreWrapper.showNoMoreData();
            }
        }
        // The empty view appears only when the list is empty and reachedEnd is set. Only
        // loadDynamicList sets reachedEnd, so a single-post load alone never shows the empty view.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_dynamic,
                dynamicList.isEmpty() && reachedEnd);
    }

    /**
     * Needs a non-null topic. A pull refresh restarts from page 1 and resets the paging state only
     * once that page arrives; otherwise the next page after currentPage is requested.
     */
    public void loadDynamicList(boolean fromPullRefresh) {
        // For example, with currentPage 3 a load-more asks for page 4, while a refresh asks for
        // page 1 and leaves currentPage alone until the response arrives.
        int requestPage = fromPullRefresh ? 1 : currentPage + 1;

        // Load-more calls with reachedEnd set come from loadMoreWrapper, so it already exists.
        if (!fromPullRefresh && reachedEnd) {
            loadMoreWrapper.showNoMoreData();
            return;
        }

        // The loading dialog is shown for load-more requests too; both callbacks dismiss it.
        LoadDialog.show(getActivity());

        RetrofitManager.getInstance().get(DynamicApi.class).getTopicDynamics(String.valueOf(topic.topic_id), requestPage, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                    LoadDialog.dismiss();

                    FragmentActivity activity = getActivity();
                    // The host activity is told the load finished on success and on failure, with
                    // the same fromPullRefresh flag.
                    if (activity instanceof LoadCompletedListener) {
                        ((LoadCompletedListener) activity).onLoadCompleted(fromPullRefresh);
                    }

                    // A refresh starts the list over; a further page is added below the loaded ones.
                    if (fromPullRefresh) {
                        // Clearing happens only on success, so the old rows stay visible if a
                        // refresh fails.
                        dynamicList.clear();
                        currentPage = 0;
                        reachedEnd = false;
                    }
                    if (dataBean != null) {
                        // If dataBean is null after a refresh, currentPage stays 0 and reachedEnd
                        // stays false.
                        currentPage = dataBean.current_page;
                        if (dataBean.item != null) {
                            // With page_size 10, a page of 7 items sets reachedEnd and a page of
                            // 10 does not. A full last page is therefore detected only by the next
                            // request coming back empty, since 0 < 10.
                            reachedEnd = dataBean.item.size() < dataBean.page_size;
                            dynamicList.addAll(dataBean.item);
                        } else {
                            // A missing item list is treated as the end of the data.
                            reachedEnd = true;
                        }
                    }

                    updateAdapter();
                }, throwable -> {
                    // On failure the list and the paging state are left as they were.
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();

                    FragmentActivity activity = getActivity();
                    if (activity instanceof LoadCompletedListener) {
                        ((LoadCompletedListener) activity).onLoadCompleted(fromPullRefresh);
                    }
                    showShortToast(throwable.getMessage());
                });
    }

    private void loadSingleDynamic() {
        // Replaces the list with the one fetched post, or with nothing if the response is null.
        LoadDialog.show(getActivity());

        RetrofitManager.getInstance().get(DynamicApi.class).getDynamicDetail(dynamicId, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                    LoadDialog.dismiss();

                    FragmentActivity activity = getActivity();
                    // Always reports true, because this load always replaces the whole list.
                    if (activity instanceof LoadCompletedListener) {
                        ((LoadCompletedListener) activity).onLoadCompleted(true);
                    }

                    // The list is cleared before the null check, so a null response leaves it
                    // empty.
                    dynamicList.clear();
                    if (dataBean != null) {
                        UserInfo user = UserUtil.getUserInfo();
                        FragmentActivity activity2 = getActivity();
                        // Only a DynamicDetailActivity host gets the delete button toggled. The
                        // button is visible when the logged-in user's id equals the post's
                        // user_id.
                        if (activity2 instanceof DynamicDetailActivity) {
                            DynamicDetailActivity detailActivity = (DynamicDetailActivity) activity2;
                            if (showingSingleDynamic && user != null
                                    && user.user_id == dataBean.user_id) {
                                detailActivity.setDeleteVisible(true);
                            } else {
                                detailActivity.setDeleteVisible(false);
                            }
                        }
                        dynamicList.add(dataBean);
                    }

                    updateAdapter();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();

                    FragmentActivity activity = getActivity();
                    if (activity instanceof LoadCompletedListener) {
                        ((LoadCompletedListener) activity).onLoadCompleted(true);
                    }
                    showShortToast(throwable.getMessage());
                });
    }

    @Override
    public void onClick(View v) {
        // The send button is the only view wired to this handler.
        switch (v.getId()) {
            case R.id.btn_send:
                sendComment();
                break;
        }
    }

    /**
     * 发送评论
     */
    private void sendComment() {
        // Content is trimmed, so input made only of whitespace counts as empty.
        String content = inputEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getActivity(), "评论内容不能为空...", Toast.LENGTH_SHORT).show();
            inputEditText.requestFocus();
            return;
        }

        // Precondition: commentConfig is non-null, having been set when the input bar was opened
        // with the target post's position.
        final DynamicItemBean item = dynamicList.get(commentConfig.dynamicPosition);
        // DynamicHelper.addComment sends the comment with the reply details in commentConfig and
        // calls back with the updated post.
        DynamicHelper.addComment(getActivity(), String.valueOf(item.post_id), content, commentConfig,
                dynamicItemBean -> {
                    // The sticky event lets other screens holding the same post refresh it; it
                    // carries the post id and the sender's class name.
                    EventBus.getDefault()
                            .postSticky(new DynamicDetailChangedEvent(String.valueOf(dynamicItemBean.post_id),
                                    getActivity().getClass().getSimpleName()));

                    // The post's position is looked up again by id from the returned bean rather
                    // than reusing commentConfig's position.
                    int updatedPosition = DynamicHelper.indexOfPost(dynamicList,
                            String.valueOf(dynamicItemBean.post_id));
                    // The input is hidden and cleared before the row is refreshed.
                    showCommentInput(View.GONE, null);
                    inputEditText.setText("");
                    if (updatedPosition >= 0) {
                        dynamicList.set(updatedPosition, dynamicItemBean);
                    }
                    // 需要调用 notifyItemChanged 以显示评论
                    if (showingSingleDynamic) {
                        adapter.notifyItemChanged(updatedPosition);
                    } else {
                        loadMoreWrapper.notifyItemChanged(updatedPosition);
                    }
                });
    }

    public void deleteDynamic() {
        // Works only in single-post mode, where dynamicId is set.
        if (!showingSingleDynamic) {
            return;
        }

        LoadDialog.show(getActivity());
        RetrofitManager.getInstance().get(DynamicApi.class).deleteDynamic(dynamicId, GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    // On success the deletion is broadcast as a sticky event, the server message
                    // is toasted, and the host activity is closed.
                    EventBus.getDefault()
                            .postSticky(new DynamicDeletedEvent(dynamicId, dynamicType, getActivity().getClass().getSimpleName()));
                    showShortToast(response.msg);
                    getActivity().finish();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * currentCommentsCount is the count before deletion, so the event carries one less; for
     * example, 5 becomes 4.
     */
    private void deleteComment(final String postId, final String commentId, final int currentCommentsCount) {
        LoadDialog.show(getActivity());
        RetrofitManager.getInstance().get(DynamicApi.class).deleteComment(commentId, GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    EventBus.getDefault()
                            .postSticky(new DynamicCommentDeletedEvent(postId, commentId,
                                    currentCommentsCount - 1, getActivity().getClass().getSimpleName()));

                    // The local copy drops the comment and sets comments_count from the remaining
                    // list size, not by decrementing.
                    int index = DynamicHelper.indexOfPost(dynamicList, postId);
                    if (index >= 0) {
                        DynamicItemBean dynamic = this.dynamicList.get(index);
                        if (dynamic.comments != null) {
                            int commentIndex = DynamicHelper.indexOfComment(dynamic.comments, commentId);
                            if (commentIndex >= 0) {
                                dynamic.comments.remove(commentIndex);
                                dynamic.comments_count = dynamic.comments.size();
                            }
                        }
                    }
                    // 需要调用 notifyItemChanged 以显示被删除的评论
                    if (showingSingleDynamic) {
                        adapter.notifyItemChanged(index);
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    public void removeDynamic(String postId) {
        // Removes a post deleted elsewhere; this happens in list mode only, followed by a fresh
        // empty-view check.
        if (!showingSingleDynamic) {
            int removedIndex = DynamicHelper.indexOfPost(dynamicList, postId);
            if (removedIndex >= 0) {
                dynamicList.remove(removedIndex);
                loadMoreWrapper.notifyItemRemoved(removedIndex);
                LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_dynamic,
                        dynamicList.isEmpty() && reachedEnd);
            }
        }
    }

    /**
     * 添加到顶部
     */
    public void addDynamic(DynamicItemBean dynamicItemBean) {
        // Inserts at index 0 and notifies an insertion at position 0 on the active adapter.
        dynamicList.add(0, dynamicItemBean);
        if (showingSingleDynamic) {
            adapter.notifyItemInserted(0);
        } else {
            loadMoreWrapper.notifyItemInserted(0);
        }
    }

    /**
     * Takes the count from the caller but flips is_like locally, so applying the same change twice
     * flips it back.
     */
    public void updateLike(String postId, int likes_count) {
        int updatedPosition = DynamicHelper.indexOfPost(dynamicList, postId);
        if (updatedPosition >= 0) {
            DynamicItemBean item = dynamicList.get(updatedPosition);
            item.like_count = likes_count;
            item.is_like = !item.is_like;
            if (showingSingleDynamic) {
                adapter.notifyDataSetChanged();
            } else {
                loadMoreWrapper.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies a comment deletion reported elsewhere. The count comes from the caller, not from the
     * list size.
     */
    public void onCommentRemoved(String postId, String commentId, int commentsCount) {
        int updatedPosition = DynamicHelper.indexOfPost(dynamicList, postId);
        if (updatedPosition >= 0) {
            DynamicItemBean dynamic = dynamicList.get(updatedPosition);
            dynamic.comments_count = commentsCount;
            int commentIndex = DynamicHelper.indexOfComment(dynamic.comments, commentId);
            if (commentIndex >= 0) {
                dynamic.comments.remove(commentIndex);
            }
            if (showingSingleDynamic) {
                adapter.notifyDataSetChanged();
            } else {
                loadMoreWrapper.notifyDataSetChanged();
            }
        }
    }

    /**
     * 显示或隐藏评论输入框
     */
    public void showCommentInput(int visibility, CommentConfig commentConfig) {
        // The config is stored even when hiding, so hiding with null stops the keyboard listener
        // from scrolling.
        this.commentConfig = commentConfig;
        inputContainer.setVisibility(visibility);

        // Measures now so that itemHeight and replyOffset are ready when the keyboard opens and
        // the layout listener computes the offset.
        measureCommentOffset(commentConfig);

        if (visibility == View.VISIBLE) {
            // The reply hint uses the nickname, else the name, else an empty name. A null
            // replyUser leaves the previous hint in place.
            if (commentConfig.commentType == CommentConfig.Type.REPLY) {
                if (commentConfig.replyUser != null) {
                    String replyUserName = "";
                    if (!TextUtils.isEmpty(commentConfig.replyUser.nickname)) {
                        replyUserName = commentConfig.replyUser.nickname;
                    } else {
                        if (!TextUtils.isEmpty(commentConfig.replyUser.name)) {
                            replyUserName = commentConfig.replyUser.name;
                        }
                    }
                    inputEditText.setHint(getString(R.string.community_dynamic_detail_reply_to_somebody, replyUserName));
                }
            } else {
                inputEditText.setHint(getString(R.string.community_dynamic_detail_say_something));
            }
            // Focus comes first so the keyboard opens for this field.
            inputEditText.requestFocus();
            KeyboardUtil.showKeyboard(inputEditText);
        } else if (View.GONE == visibility) {
            KeyboardUtil.hideKeyboard(inputEditText);
        }
    }

    /**
     * 计算点击的item高度和输入框回复评论时 所在的评论条目高度
     */
    private void measureCommentOffset(CommentConfig config) {
        // Hiding with no config skips measuring and keeps the previous values.
        if (config == null) {
            return;
        }

        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        // 只能返回当前可见区域（列表可滚动）的子项
        View selectCommentItemView = layoutManager.getChildAt(config.dynamicPosition - firstPosition);
        if (selectCommentItemView != null) {
            itemHeight = selectCommentItemView.getHeight();
            if (config.commentType == CommentConfig.Type.REPLY) {
                CommentListView mCommentLv = selectCommentItemView.findViewById(R.id.view_comment_list);
                if (mCommentLv != null) {
                    // 获取要回复的评论条目
                    View selectCommentView = mCommentLv.getChildAt(config.commentPosition);

                    if (selectCommentView != null) {
                        // Walks up from the comment view to the row, adding at each level the
                        // parent's height minus the child's bottom. That sum is the distance from
                        // the comment's bottom to the row's bottom. For example, a comment ending
                        // at 200 in a 300-high list adds 100, and a list ending at 500 in a
                        // 520-high row adds 20, giving 120.
                        replyOffset = 0;
                        do {
                            int bottom = selectCommentView.getBottom();
                            selectCommentView = (View) selectCommentView.getParent();
                            if (selectCommentView != null) {
                                replyOffset = replyOffset + (selectCommentView.getHeight() - bottom);
                            }
                        } while (selectCommentView != null && selectCommentView != selectCommentItemView);
                    }
                }
            }
        }
    }

    /**
     * 注册键盘弹出监听
     */
    private void registerLayoutListener() {
        // Keyboard height is the root view height minus the visible frame height, with the frame's
        // top forced to the status bar height. For example, 1920 - (1100 - 60) = 880 when the
        // visible frame ends at 1100 and the status bar is 60.
        layoutListener = () -> {
            Rect r = new Rect();
            bodyLayout.getWindowVisibleDisplayFrame(r);
            int statusHeight = ScreenUtil.getStatusBarHeight(getActivity());
            int screenHeight = bodyLayout.getRootView().getHeight();
            if (r.top != statusHeight) {
                //以状态栏高度作为可见区域顶部
                r.top = statusHeight;
            }
            int keyboardHeight = screenHeight - (r.bottom - r.top);
            // Global layout fires on every layout pass, so work is done only when the computed
            // height changes.
            if (keyboardHeight == lastKeyboardHeight) {
                return;
            }
            lastKeyboardHeight = keyboardHeight;
            // These heights are captured together so computeListOffset sees consistent values.
            rootHeight = screenHeight;
            inputContainerHeight = inputContainer.getHeight();

            // Scrolls only while a comment target is set, moving that post to the computed offset
            // from the list top.
            if (layoutManager != null && commentConfig != null) {
                layoutManager.scrollToPositionWithOffset(commentConfig.dynamicPosition,
                        computeListOffset(commentConfig));
            }
        };
        bodyLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * 计算动态列表偏移
     */
    private int computeListOffset(CommentConfig commentConfig) {
        // The row's bottom ends up at rootHeight - keyboard - input bar - 46dp. For example, 1920
        // - 400 - 880 - 120 - 138 (46dp at density 3) = 382 for the row's top. A reply adds
        // replyOffset, so the replied comment's bottom lands at that line instead.
        if (commentConfig == null) {
            return 0;
        }
        int listOffset = rootHeight - itemHeight - lastKeyboardHeight - inputContainerHeight
                - DensityUtil.dp2px(getActivity(), 46);
        if (commentConfig.commentType == CommentConfig.Type.REPLY) {
            listOffset = listOffset + replyOffset;
        }

        Timber.tag(TAG).d("listOffset : %s", listOffset);

        return listOffset;
    }

    /**
     * Receives the adapter's row callbacks and resolves every action against dynamicList by post
     * id; share clicks do nothing.
     */
    private class DynamicListener extends DefaultOnDynamicOperationAdapter {

        DynamicListener(Context context) {
            super(context, dynamicType);
        }

        @Override
        public void onTopicClick(int position, final DynamicItemBean item) {
            TopicDetailActivity.launch(getActivity(), item.topic, dynamicType);
        }

        @Override
        public void onCommentUserClick(int position, final DynamicItemBean item, int commentPosition, UserBean user) {
            PersonalInformationActivity.start(getActivity(), String.valueOf(user.user_id), dynamicType);
        }

        @Override
        public void onShareClick(int position, DynamicItemBean item) {
        }

        @Override
        public void onLikeClick(int position, final DynamicItemBean item) {
            // When the like succeeds, the local copy takes the server count, its is_like flag is
            // flipped, and a sticky event spreads the new count to other screens.
            DynamicHelper.likeDynamic(getActivity(), String.valueOf(item.post_id),
                    (postId, likeCount) -> {
                        int updatedPosition
                                = DynamicHelper.indexOfPost(dynamicList, postId);
                        if (updatedPosition >= 0) {
                            DynamicItemBean updatedItem = dynamicList.get(updatedPosition);
                            updatedItem.like_count = likeCount;
                            updatedItem.is_like = !updatedItem.is_like;
                            if (showingSingleDynamic) {
                                adapter.notifyDataSetChanged();
                            } else {
                                loadMoreWrapper.notifyItemChanged(updatedPosition);
                            }
                        }
                        EventBus.getDefault()
                                .postSticky(new DynamicClickLikeEvent(postId, likeCount,
                                        getActivity().getClass().getSimpleName()));
                    });
        }

        @Override
        public void onCommentClick(int position, DynamicItemBean item) {
            // In single-post mode this opens a public comment input for the row; in list mode it
            // opens the detail screen instead.
            if (showingSingleDynamic) {
                CommentConfig config = new CommentConfig();
                config.dynamicPosition = position;
                config.commentType = CommentConfig.Type.PUBLIC;
                showCommentInput(View.VISIBLE, config);
            } else {
                DynamicDetailActivity.start(getActivity(), String.valueOf(item.post_id), dynamicType);
            }
        }

        @Override
        public void onCommentItemLongClick(int position, DynamicItemBean item, int commentPosition) {
            // A long press on a comment behaves exactly like a tap.
            onCommentItemClick(position, item, commentPosition);
        }

        @Override
        public void onCommentItemClick(int position, DynamicItemBean dynamicItem, int commentPosition) {
            // Tapping one's own comment offers deletion, and any other comment opens a reply
            // input. With no logged-in user, every comment opens the reply input.
            final UserInfo currentUser = UserUtil.getUserInfo();

            CommentBean commentItem = null;
            if (dynamicItem.comments != null) {
                // Assumes commentPosition is within the comment list.
                commentItem = dynamicItem.comments.get(commentPosition);
            }
            if (commentItem != null && currentUser != null
                    && currentUser.user_id == commentItem.user_id) {
                // 弹出删除评论提示对话框
                CommentDialog userDialog = new CommentDialog(getActivity(),
                        currentUser.user_id,
                        dynamicItem.comments.get(commentPosition),
                        (commentId) -> deleteComment(String.valueOf(dynamicItem.post_id), commentId,
                                dynamicItem.comments != null ? dynamicItem.comments.size() : 0));
                userDialog.show();
            } else if (commentItem != null) {
                // A reply config records both the row and the comment position, so
                // measureCommentOffset can find the comment view.
                CommentConfig config = new CommentConfig();
                config.dynamicPosition = position;
                config.commentPosition = commentPosition;
                config.commentType = CommentConfig.Type.REPLY;
                // 传入UserBean有助于找到评论条目中的 replyUser
                config.replyUser = commentItem.user;
                showCommentInput(View.VISIBLE, config);
            }
        }
    }

    /**
     * A null topic produces a fragment without arguments that loads nothing. List mode hides the
     * comments in each row.
     */
    public static DynamicFragment newInstance(TopicBean topic, int dynamicType) {
        DynamicFragment fragment = new DynamicFragment();
        if (topic != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("topic", topic);
            bundle.putInt("dynamic_type", dynamicType);
            bundle.putBoolean("show_comments", false);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * An empty id produces a fragment without arguments. Single-post mode shows the comments.
     */
    public static DynamicFragment newInstanceById(String postId, int dynamicType) {
        DynamicFragment fragment = new DynamicFragment();
        if (!TextUtils.isEmpty(postId)) {
            Bundle bundle = new Bundle();
            bundle.putString("dynamic_id", postId);
            bundle.putInt("dynamic_type", dynamicType);
            bundle.putBoolean("show_comments", true);
            fragment.setArguments(bundle);
        }
        return fragment;
    }
}
