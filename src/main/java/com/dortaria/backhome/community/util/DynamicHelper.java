/*
 * Binds one feed post to a recycler row and runs the network calls for posts. bindDynamicItem
 * fills the row's avatar, name, topic and text, counters, like icon, images and comment list. It
 * routes every tap on the row to an OnDynamicOperationListener, and the topic is made clickable
 * through createClickableSpan. likeDynamic, addComment and the two detail loaders call DynamicApi
 * with the global token and report results through the nested callback interfaces. addComment
 * chains into loadDynamicDetail, so the caller receives the refreshed post after a comment is
 * added. The message timestamp stored in preferences is read by NotifyHelper.
 */
package com.dortaria.backhome.community.util;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.CommentBean;
import com.dortaria.backhome.community.api.result.DynamicDetailResponse;
import com.dortaria.backhome.community.api.result.DynamicItemBean;
import com.dortaria.backhome.community.api.result.DynamicLikeResponse;
import com.dortaria.backhome.community.api.result.UserBean;
import com.dortaria.backhome.community.bean.CommentConfig;
import com.dortaria.backhome.community.listener.OnDynamicOperationListener;
import com.dortaria.backhome.community.spannable.DynamicMovementMethod;
import com.dortaria.backhome.community.spannable.SpannableClickable;
import com.dortaria.backhome.community.widget.CommentListView;
import com.dortaria.backhome.community.widget.MultiImageView;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.SPUtil;
import com.dortaria.lib.base.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * 动态相关帮助类
 */

public class DynamicHelper {

    /**
     * Fills the row and its listeners on each bind. position is captured in every listener, so
     * taps report the position at bind time. color is the topic link colour.
     */
    public static void bindDynamicItem(DynamicItemBean item, CommonRecyclerViewHolder holder, int position, @ColorInt int color, boolean showComment, @NonNull OnDynamicOperationListener listener) {
        // Uses the nickname when it is non-empty and otherwise the account name; a post with no
        // user shows an empty name and avatar URL.
        String name = item.user != null ? (TextUtils.isEmpty(item.user.nickname) ? item.user.name : item.user.nickname) : "";
        String url = item.user != null ? item.user.avatar : "";
        String uri = item.topic != null ? item.topic.name : "";
        String content = item.content;
        String time = item.created_time;
        int like = item.like_count;
        int comment = item.comments_count;
        List<CommentBean> comments = item.comments;
        // Whether the comment list shows depends on comments_count, not on the size of the
        // comments list.
        boolean hasComment = item.comments_count > 0;
        ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), url);
        holder.setText(R.id.tv_name, name);

        int themeColor = Color.parseColor("#CCCCCC");
        int contentColor = Color.parseColor("#666666");

        // The same light grey serves as both the pressed-link highlight and the pressed-text
        // background.
        DynamicMovementMethod dynamicMovementMethod = new DynamicMovementMethod(themeColor, themeColor);
        SpannableStringBuilder result = new SpannableStringBuilder();
        TextView tvTopicContent = (TextView) holder.getView(R.id.tv_topic_content);
        tvTopicContent.setMovementMethod(dynamicMovementMethod);
        // The topic comes first and the content follows with no separator, so topic "Trip" and
        // content "Nice day" display as "TripNice day", with only "Trip" clickable.
        if (!TextUtils.isEmpty(uri) || !TextUtils.isEmpty(content)) {
            if (!TextUtils.isEmpty(uri)) {
                SpannableString topic = createClickableSpan(uri, position, item, color, listener);
                result.append(topic);
            }

            if (!TextUtils.isEmpty(content)) {
                CharSequence contentSpan = UrlUtil.linkify(content);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(contentSpan);
                // The grey colour spans the first content.length() characters of the linkified
                // text.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(contentColor), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.append(spannableStringBuilder);
            }

            tvTopicContent.setText(result);
            tvTopicContent.setVisibility(View.VISIBLE);
        } else {
            tvTopicContent.setVisibility(View.GONE);
        }

        holder.setText(R.id.tv_time, time);
        holder.setText(R.id.tv_like_count, String.valueOf(like));
        holder.setText(R.id.tv_comment_count, String.valueOf(comment));

        // Picks the filled or the outline heart from is_like; like_count above is shown as it
        // stands.
        if (item.is_like) {
            holder.setImageResource(R.id.iv_like, R.mipmap.xin);
        } else {
            holder.setImageResource(R.id.iv_like, R.mipmap.ci_zan);
        }

        List<String> images = item.image;
        if (images != null && images.size() > 0) {
            MultiImageView multiImageView = (MultiImageView) holder.getView(R.id.multi_image);
            multiImageView.setVisibility(View.VISIBLE);
            multiImageView.setList(images);
            // position1 is the image index and position is the row position; both are forwarded to
            // onImageClick.
            multiImageView.setOnItemClickListener((view1, position1) -> listener.onImageClick(position, item, position1));
        } else {
            holder.setVisible(R.id.multi_image, false);
        }

        CommentListView commentListView = (CommentListView) holder.getView(R.id.view_comment_list);

        // The comment list is visible only when the caller asks for comments and comments_count is
        // above zero; otherwise it is hidden without being given data.
        if (showComment) {
            if (hasComment) {
                commentListView.setOnItemClickListener(new CommentListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position1) {
                        listener.onCommentItemClick(position, item, position1);
                    }

                    @Override
                    public void onMoreClick() {
                        listener.onMoreCommentClick(position, item);
                    }

                    @Override
                    public void onItemLongClick(int position1) {
                        listener.onCommentItemLongClick(position, item, position1);
                    }

                    @Override
                    public void onUserClick(int position1, UserBean user) {
                        listener.onCommentUserClick(position, item, position1, user);
                    }
                });
                commentListView.setData(comments);
                commentListView.setVisibility(View.VISIBLE);
            } else {
                commentListView.setVisibility(View.GONE);
            }
        } else {
            commentListView.setVisibility(View.GONE);
        }

        // One listener serves all five views and chooses the callback by the clicked view's id;
        // any other id is ignored.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.iv_head:
                    listener.onHeadClick(position, item);
                    break;
                case R.id.iv_comment:
                    listener.onCommentClick(position, item);
                    break;
                case R.id.iv_like:
                    listener.onLikeClick(position, item);
                    break;
                case R.id.iv_share:
                    listener.onShareClick(position, item);
                    break;
                case R.id.tv_name:
                    listener.onNameClick(position, item);
                    break;
                default:
                    break;
            }
        };
        holder.setOnClickListener(R.id.iv_head, onClickListener);
        holder.setOnClickListener(R.id.tv_name, onClickListener);
        holder.setOnClickListener(R.id.iv_share, onClickListener);
        holder.setOnClickListener(R.id.iv_comment, onClickListener);
        holder.setOnClickListener(R.id.iv_like, onClickListener);
    }

    @NonNull
    private static SpannableString createClickableSpan(String topic, int position, DynamicItemBean item, @ColorInt int color, @NonNull OnDynamicOperationListener listener) {
        SpannableString spannableString = new SpannableString(topic);
        spannableString.setSpan(new SpannableClickable(color) {
            @Override
            public void onClick(View widget) {
                listener.onTopicClick(position, item);
            }
        }, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Shows the loading dialog, requests the like for the post, and on success passes the post id
     * and the returned total to the callback. The dialog is dismissed on both success and failure.
     * A failure is logged and its message is shown as a toast.
     */
    public static void likeDynamic(@NonNull Activity activity, @NonNull String dynamicId, DynamicLikeStateChangedCallback likeStateChangedCallback) {
        LoadDialog.show(activity);
        RetrofitManager.getInstance().get(DynamicApi.class)
                .getDynamicLikes(dynamicId, GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<DynamicLikeResponse.DataBean>>compose(activity))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                    LoadDialog.dismiss();
                    if (likeStateChangedCallback != null && dataBean != null) {
                        // The callback runs only when both it and the parsed data are non-null.
                        likeStateChangedCallback.onLikeStateChanged(dynamicId, dataBean.total);
                    }
                }, e -> {
                    Timber.tag(activity.getClass().getSimpleName()).e(e);
                    LoadDialog.dismiss();
                    ToastUtil.show(activity, e.getMessage());
                });
    }

    public static void addComment(@NonNull Activity activity, @NonNull String dynamicId, @NonNull String comment, @NonNull CommentConfig config, DynamicUpdateCallback updateCallback) {
        LoadDialog.show(activity);
        // replyUserId stays null for a top-level comment, so the map then holds only the content.
        String replyUserId = null;
        if (config.replyUser != null) {
            replyUserId = String.valueOf(config.replyUser.user_id);
        }
        // Capacity 2 fits the two possible keys, content and replyUserId.
        Map<String, String> map = new HashMap<>(2);
        map.put("content", comment);
        if (!TextUtils.isEmpty(replyUserId)) {
            map.put("replyUserId", replyUserId);
        }
        RetrofitManager.getInstance().get(DynamicApi.class)
                .addComment(dynamicId, map, GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(activity))
                .subscribe(baseResponse -> {
                    LoadDialog.dismiss();
                    // After the comment is saved, the post is fetched again so that updateCallback
                    // receives it with the new comment included.
                    loadDynamicDetail(activity, dynamicId, updateCallback);
                }, e -> {
                    Timber.tag(activity.getClass().getSimpleName()).e(e);
                    LoadDialog.dismiss();
                    ToastUtil.show(activity, e.getMessage());
                });
    }

    /**
     * Fetches one post by id without a loading dialog; the callback runs only when both the result
     * and the callback are non-null, and a failure is logged and shown as a toast.
     */
    public static void loadDynamicDetail(Activity activity, String dynamicId, DynamicUpdateCallback updateCallback) {
        RetrofitManager.getInstance().get(DynamicApi.class)
                .getDynamicDetail(dynamicId, GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<DynamicDetailResponse.DataBean>>compose(activity))
                .map(ResponseHandler::handleResponse)
                .subscribe(bean -> {
                    if (bean != null && updateCallback != null) {
                        updateCallback.onDynamicUpdated(bean);
                    }
                }, e -> {
                    Timber.tag(activity.getClass().getSimpleName()).e(e);
                    ToastUtil.show(activity, e.getMessage());
                });
    }

    /**
     * 加载新动态
     */
    public static void loadNewDynamic(Activity activity, String dynamicId, NewDynamicCallback callback) {
        // Makes the same detail request as loadDynamicDetail but reports the result through
        // NewDynamicCallback.onDynamicLoaded.
        RetrofitManager.getInstance().get(DynamicApi.class)
                .getDynamicDetail(dynamicId, GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<DynamicDetailResponse.DataBean>>compose(activity))
                .map(ResponseHandler::handleResponse)
                .subscribe(bean -> {
                    if (bean != null && callback != null) {
                        callback.onDynamicLoaded(bean);
                    }
                }, e -> {
                    Timber.tag(activity.getClass().getSimpleName()).e(e);
                    ToastUtil.show(activity, e.getMessage());
                });
    }

    public static void saveMessageTimestamp(String timestamp) {
        // Stores the timestamp under a fixed preference key; NotifyHelper reads it back to ask for
        // notices.
        SPUtil.put(ContextHolder.getContext(), "dynamic_message_timestamp", timestamp);
    }

    public static String getMessageTimestamp() {
        // Returns an empty string when nothing has been saved yet.
        return (String) SPUtil.get(ContextHolder.getContext(), "dynamic_message_timestamp", "");
    }

    /**
     * Returns the first index whose DynamicItemBean has a post_id equal to postId as a decimal
     * string, so post_id 42 matches "42". Entries of other types are skipped, and a null list, an
     * empty list or no match returns -1.
     */
    public static int indexOfPost(List<?> list, String postId) {
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            for (int index = 0; index < size; index++) {
                Object o = list.get(index);
                if (o instanceof DynamicItemBean && TextUtils.equals(String.valueOf(((DynamicItemBean) o).post_id), postId)) {
                    return index;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Works like indexOfPost but compares comment_id as a string, and every element is treated as
     * a CommentBean.
     */
    public static int indexOfComment(List<CommentBean> list, String commentId) {
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            for (int index = 0; index < size; index++) {
                CommentBean bean = list.get(index);
                if (TextUtils.equals(String.valueOf(bean.comment_id), commentId)) {
                    return index;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Receives the post id and the like total reported by the server after likeDynamic succeeds.
     */
    public interface DynamicLikeStateChangedCallback {
        void onLikeStateChanged(String postId, int likeCount);
    }

    /**
     * Receives the refreshed post after addComment or loadDynamicDetail.
     */
    public interface DynamicUpdateCallback {
        void onDynamicUpdated(DynamicItemBean dataBean);
    }

    public interface NewDynamicCallback {
        void onDynamicLoaded(DynamicItemBean dynamic);
    }
}
