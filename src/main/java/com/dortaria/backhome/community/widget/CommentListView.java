/*
 * Renders a vertical list of comment rows, built directly as child views rather than through an
 * adapter. Each row reads "author [回复 reply-user]: content". The names are clickable spans, and
 * the content is passed through UrlUtil.linkify. setData stores the list and calls
 * notifyDataSetChanged, which clears and rebuilds every child. When not expanded, rows stop at
 * showItemCount and a "查看更多回复..." row is appended. Row taps, long presses, name taps and the more
 * row all report to one OnItemClickListener, and positions are indexes into data.
 */
package com.dortaria.backhome.community.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.community.api.result.CommentBean;
import com.dortaria.backhome.community.api.result.UserBean;
import com.dortaria.backhome.community.spannable.DynamicMovementMethod;
import com.dortaria.backhome.community.spannable.SpannableClickable;
import com.dortaria.backhome.community.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

public class CommentListView extends LinearLayout {

    private List<CommentBean> data;
    private OnItemClickListener onItemClickListener;
    private int itemColor;
    private int itemSelectorColor;
    /**
     * The number of rows shown before the more row; it comes from clvShowItemCount and defaults to
     * 10.
     */
    private int showItemCount;
    /**
     * When true, every comment is shown and no more row is added; it is only read during
     * notifyDataSetChanged.
     */
    private boolean expand;
    private boolean showComments;

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onMoreClick();

        void onUserClick(int position, UserBean user);

        void onItemLongClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(List<CommentBean> data) {
        // Null becomes an empty list, so getData never returns null after setData.
        this.data = data == null ? new ArrayList<CommentBean>() : data;
        notifyDataSetChanged();
    }

    public List<CommentBean> getData() {
        return data;
    }

    public CommentListView(Context context) {
        super(context);
        initAttrs(context, null);
        init();
    }

    public CommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public CommentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init();
    }

    protected void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled in finally, so it is released even if reading a colour
            // throws.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CommentListView, 0, 0);
            try {
                itemColor = typedArray.getColor(R.styleable.CommentListView_clvItemColor, context.getResources().getColor(R.color.c_333333));
                itemSelectorColor = typedArray.getColor(R.styleable.CommentListView_clvItemSelectorColor, context.getResources().getColor(R.color.c_CCCCCC));
                showItemCount = typedArray.getInteger(R.styleable.CommentListView_clvShowItemCount, 10);
            } finally {
                typedArray.recycle();
            }
        } else {
            itemColor = context.getResources().getColor(R.color.c_333333);
            itemSelectorColor = context.getResources().getColor(R.color.c_CCCCCC);
            showItemCount = 10;
        }
    }

    protected void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Rebuilds from scratch on every call. Example with showItemCount 10 and not expanded: 12
     * comments give 10 rows and a more row, exactly 10 give 10 rows and a more row, and 9 give 9
     * rows only.
     */
    public void notifyDataSetChanged() {
        removeAllViews();
        if (data == null) return;
        //创建View
        int count = data.size();
        if (count == 0) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        for (int i = 0; i < count; i++) {
            // Inserting the more row at index i and breaking stops the rest of the comments from
            // being inflated.
            if (i >= showItemCount && !expand) {
                addView(getMoreView(), i, params);
                break;
            }
            View child = getView(i);
            if (child == null)
                throw new NullPointerException("list view item layout is null, please check getView()...");
            addView(child, i, params);
        }
        // Covers a list of exactly showItemCount items, where the loop ends without hitting the
        // break.
        if (count == showItemCount && !expand) {
            addView(getMoreView(), count, params);
        }
    }

    /**
     * Builds one comment row; comment.user must be non-null, while reply_user may be null.
     */
    private View getView(final int position) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_item_comment, null, false);
        TextView tv_comment = view.findViewById(R.id.tv_comment);
        // Each row gets its own movement method, so the click and long-click handlers below check
        // the state of this row's text only.
        final DynamicMovementMethod movementMethod = new DynamicMovementMethod(
                itemSelectorColor, itemSelectorColor
        );
        //设置文本内容
        CommentBean comment = data.get(position);
        String name = comment.user.name;
        String replyName = "";
        if (comment.reply_user != null) {
            replyName = comment.reply_user.name;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString userClick = setClickableSpan(position, name, comment.user);
        ssb.append(userClick);
        // The reply part is added only when reply_user exists and has a non-empty name.
        if (!TextUtils.isEmpty(replyName)) {
            ssb.append(" 回复 ");
            SpannableString replyUserClick = setClickableSpan(position, replyName, comment.reply_user);
            ssb.append(replyUserClick);
        }
        ssb.append(": ");
        // Links and phone numbers in the content become their own clickable spans, separate from
        // the name spans.
        ssb.append(UrlUtil.linkify(comment.content));
        tv_comment.setText(ssb);
        tv_comment.setMovementMethod(movementMethod);
        // The row click reaches the listener only when isResetBackground() returns true.
        tv_comment.setOnClickListener(v -> {
            if (movementMethod.isResetBackground() && onItemClickListener != null) {
                onItemClickListener.onItemClick(position);
            }
        });
        // Returning true consumes the long press; returning false leaves it for other handlers.
        tv_comment.setOnLongClickListener(v -> {
            if (movementMethod.isResetBackground()) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemLongClick(position);
                }
                return true;
            }
            return false;
        });
        return view;
    }

    /**
     * The more row reuses the comment item layout with fixed text in itemColor.
     */
    private View getMoreView() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_item_comment, null, false);
        TextView tv_comment = view.findViewById(R.id.tv_comment);
        tv_comment.setText("查看更多回复...");
        tv_comment.setTextColor(itemColor);
        final DynamicMovementMethod movementMethod = new DynamicMovementMethod(
                itemSelectorColor, itemSelectorColor
        );
        tv_comment.setMovementMethod(movementMethod);
        tv_comment.setOnClickListener(v -> {
            if (movementMethod.isResetBackground() && onItemClickListener != null) {
                onItemClickListener.onMoreClick();
            }
        });
        return view;
    }

    @NonNull
    private SpannableString setClickableSpan(final int position, String name, final UserBean user) {
        SpannableString ssb = new SpannableString(name);
        ssb.setSpan(new SpannableClickable(itemColor) {

            @Override
            public void onClick(View widget) {
                if (onItemClickListener != null) {
                    onItemClickListener.onUserClick(position, user);
                }
            }
        }, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Takes effect only at the next setData or notifyDataSetChanged.
     */
    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }
}
