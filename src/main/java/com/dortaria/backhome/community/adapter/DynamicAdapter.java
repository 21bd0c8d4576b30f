/*
 * Binds post items to item_dynamic rows: author avatar and name, topic name and post text in one
 * spannable line, like state and counts, an image grid and an optional comment list. Taps are
 * forwarded to an OnDynamicOperationListener along with the row position and item, after checking
 * that the listener is set. showComments and expanded are adapter-wide flags that every row reads
 * during convert. setExpanded rebinds all rows at once, while setShowComments affects only rows
 * bound afterwards.
 */
package com.dortaria.backhome.community.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.community.api.result.CommentBean;
import com.dortaria.backhome.community.api.result.DynamicItemBean;
import com.dortaria.backhome.community.api.result.UserBean;
import com.dortaria.backhome.community.listener.OnDynamicOperationListener;
import com.dortaria.backhome.community.spannable.DynamicMovementMethod;
import com.dortaria.backhome.community.spannable.SpannableClickable;
import com.dortaria.backhome.community.util.UrlUtil;
import com.dortaria.backhome.community.widget.CommentListView;
import com.dortaria.backhome.community.widget.MultiImageView;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;

import java.util.List;

public class DynamicAdapter extends CommonRecyclerViewAdapter<DynamicItemBean> {

    /**
     * This may be null; every callback checks it before forwarding.
     */
    private OnDynamicOperationListener listener;
    private boolean showComments;
    private boolean expanded;
    /**
     * Resolved once from resources and used only for the clickable topic name in
     * buildClickableName. convert declares a local with the same name that shadows it.
     */
    private int highlightColor;

    public DynamicAdapter(Context context, List<DynamicItemBean> data, OnDynamicOperationListener listener) {
        super(context, R.layout.item_dynamic, data);
        this.listener = listener;
        highlightColor = context.getResources().getColor(R.color.c_FF3752);
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }

    @Override
    public void onViewHolderCreated(CommonRecyclerViewHolder holder, View itemView) {
        super.onViewHolderCreated(holder, itemView);

        // One listener per holder is made when the holder is created, not on each bind. It reads
        // the adapter position at tap time to find the current item, and drops taps while the
        // position is NO_POSITION.
        View.OnClickListener clickListener = (View v) -> {
            switch (v.getId()) {
                case R.id.iv_head:
                    if (listener != null) {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) listener.onHeadClick(pos, dataList.get(pos));
                    }
                    break;
                case R.id.tv_name:
                    if (listener != null) {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) listener.onNameClick(pos, dataList.get(pos));
                    }
                    break;
                case R.id.iv_comment:
                    if (listener != null) {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) listener.onCommentClick(pos, dataList.get(pos));
                    }
                    break;
                case R.id.iv_share:
                    if (listener != null) {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) listener.onShareClick(pos, dataList.get(pos));
                    }
                    break;
                case R.id.iv_like:
                    if (listener != null) {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) listener.onLikeClick(pos, dataList.get(pos));
                    }
                    break;
            }
        };
        holder.setOnClickListener(R.id.iv_head, clickListener);
        holder.setOnClickListener(R.id.tv_name, clickListener);
        holder.setOnClickListener(R.id.iv_share, clickListener);
        holder.setOnClickListener(R.id.iv_comment, clickListener);
        holder.setOnClickListener(R.id.iv_like, clickListener);
    }

    @Override
    protected void convert(CommonRecyclerViewHolder holder, DynamicItemBean data, int position) {
        // The nickname is preferred when it is non-empty, otherwise the account name is used. A
        // post with no user shows an empty name and passes an empty avatar URL.
        String name = data.user != null ? TextUtils.isEmpty(data.user.nickname) ? data.user.name : data.user.nickname : "";
        String headUrl = data.user != null ? data.user.avatar : "";
        String topicName = data.topic != null ? data.topic.name : "";
        String content = data.content;
        String time = data.created_time;
        int likeCount = data.like_count;
        int commentCount = data.comments_count;
        List<CommentBean> commentList = data.comments;
        // Whether the comment list is shown depends on the comments_count field, not on the
        // comments list itself.
        boolean hasComment = data.comments_count > 0;

        ImageView ivHead = holder.getView(R.id.iv_head);
        ImageLoader.loadImageCircle(ivHead, headUrl);

        holder.setText(R.id.tv_name, name);

        // This local shadows the field; it sets the movement method's colors, not the topic name's
        // color.
        int highlightColor = Color.parseColor("#CCCCCC");
        int contentColor = Color.parseColor("#666666");
        // A new movement method is set on each bind so that the spans in the text below respond to
        // taps.
        DynamicMovementMethod movementMethod = new DynamicMovementMethod(highlightColor, highlightColor);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        TextView tvTopicContent = holder.getView(R.id.tv_topic_content);
        tvTopicContent.setMovementMethod(movementMethod);
        // The row is hidden only when both the topic and the content are empty. Otherwise the
        // parts are joined with no separator: topic "A" and content "hi" give "Ahi", with only "A"
        // clickable.
        if (TextUtils.isEmpty(topicName) && TextUtils.isEmpty(content)) {
            tvTopicContent.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(topicName)) {
                SpannableString ss = buildClickableName(topicName, position, data);
                builder.append(ss);
            }
            if (!TextUtils.isEmpty(content)) {
                // The content is linkified first, then colored from index 0 to the content's
                // length, so the topic prefix keeps its own color.
                SpannableStringBuilder contentBuilder = new SpannableStringBuilder(UrlUtil.linkify(content));
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(contentColor);
                contentBuilder.setSpan(foregroundColorSpan, 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(contentBuilder);
            }

            tvTopicContent.setText(builder);
            tvTopicContent.setVisibility(View.VISIBLE);
        }

        // is_like only chooses the icon. The count comes from like_count.
        if (data.is_like) {
            holder.setImageResource(R.id.iv_like, R.mipmap.xin);
        } else {
            holder.setImageResource(R.id.iv_like, R.mipmap.ci_zan);
        }

        holder.setText(R.id.tv_time, time);
        holder.setText(R.id.tv_like_count, String.valueOf(likeCount));
        holder.setText(R.id.tv_comment_count, String.valueOf(commentCount));

        List<String> images = data.image;
        // A null or empty image list hides the grid, so a recycled row never shows the previous
        // post's images.
        if (images != null && images.size() > 0) {
            MultiImageView multiImageView = holder.getView(R.id.multi_image);
            multiImageView.setVisibility(View.VISIBLE);
            multiImageView.setList(images);
            // data is captured at bind time here. Like the header clicks, the position is read
            // when tapped.
            multiImageView.setOnItemClickListener((view, index) -> {
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onImageClick(pos, data, index);
                }
            });
        } else {
            holder.setVisible(R.id.multi_image, false);
        }

        CommentListView commentListView = holder.getView(R.id.view_comment_list);
        // expanded is applied whenever comments are enabled, but the list is shown only when the
        // post's comment count is above zero.
        if (showComments) {
            commentListView.setExpand(expanded);
            if (hasComment) {
                // This listener is replaced on each bind and captures the bound item. The row
                // position is read at tap time, the same way as the other row clicks.
                commentListView.setOnItemClickListener(new CommentListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(int commentPos) {
                        int pos = holder.getAdapterPosition();
                        if (listener != null && pos != RecyclerView.NO_POSITION) {
                            listener.onCommentItemClick(pos, data, commentPos);
                        }
                    }

                    @Override
                    public void onMoreClick() {
                        int pos = holder.getAdapterPosition();
                        if (listener != null && pos != RecyclerView.NO_POSITION) {
                            listener.onMoreCommentClick(pos, data);
                        }
                    }

                    @Override
                    public void onItemLongClick(int commentPos) {
                        int pos = holder.getAdapterPosition();
                        if (listener != null && pos != RecyclerView.NO_POSITION) {
                            listener.onCommentItemLongClick(pos, data, commentPos);
                        }
                    }

                    @Override
                    public void onUserClick(int commentPos, UserBean user) {
                        int pos = holder.getAdapterPosition();
                        if (listener != null && pos != RecyclerView.NO_POSITION) {
                            listener.onCommentUserClick(pos, data, commentPos, user);
                        }
                    }
                });
                commentListView.setData(commentList);
                commentListView.setVisibility(View.VISIBLE);
            } else {
                commentListView.setVisibility(View.GONE);
            }
        } else {
            commentListView.setVisibility(View.GONE);
        }

    }

    /**
     * Makes the whole name one clickable span in the field's highlight color. The click passes the
     * position and item captured at bind time to onTopicClick.
     */
    @NonNull
    private SpannableString buildClickableName(String name, int position, DynamicItemBean data) {
        SpannableString ss = new SpannableString(name);
        ss.setSpan(new SpannableClickable(highlightColor) {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTopicClick(position, data);
                }
            }
        }, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Every row is rebound so each comment list picks up the new expand state. setShowComments
     * does not notify, so it takes effect only when rows are next bound.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        notifyDataSetChanged();
    }

}
