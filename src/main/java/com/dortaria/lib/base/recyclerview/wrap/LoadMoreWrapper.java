package com.dortaria.lib.base.recyclerview.wrap;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortaria.lib.base.util.DensityUtil;

import java.util.List;

/**
 * 描述：加载更多包装。在内部适配器的条目之后加一个底部行：加载中 / 没有更多数据 / 加载失败点击重试。
 * <p>
 * Positions of the wrapper equal those of the inner adapter (the footer is the last row), so
 * callers may notify either adapter. notify* of the inner adapter are forwarded. onLoadMore is
 * called (once per page) when the footer comes into view or the list is scrolled to its end
 * while the footer says "loading". A full refresh (notifyDataSetChanged of either adapter) turns
 * the footer back to "loading"; callers then call showNoMoreData again if there is no more.
 * While the inner list is empty the footer is hidden and nothing is loaded.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class LoadMoreWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_TYPE_LOAD_MORE = Integer.MAX_VALUE - 2;

    private static final int STATE_LOADING = 0;
    private static final int STATE_NO_MORE = 1;
    private static final int STATE_FAILED = 2;

    private final Context context;
    private final RecyclerView.Adapter innerAdapter;
    private OnLoadListener onLoadListener;
    private RecyclerView recyclerView;

    private int state = STATE_LOADING;
    /**
     * Set when onLoadMore (or onRetry) was called, cleared when new data arrives, so one page is
     * asked for only once.
     */
    private boolean loadRequested;

    private final RecyclerView.AdapterDataObserver innerObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
            notifyFooterChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
            notifyFooterChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyItemMoved(fromPosition, toPosition);
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !rv.canScrollVertically(1)) {
                requestLoadMore();
            }
        }
    };

    public LoadMoreWrapper(Context context, RecyclerView.Adapter adapter) {
        this.context = context;
        this.innerAdapter = adapter;
        innerAdapter.registerAdapterDataObserver(innerObserver);
        // Every full refresh of the wrapper (also the ones forwarded from the inner adapter)
        // means the list was reloaded or extended.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                state = STATE_LOADING;
                loadRequested = false;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                loadRequested = false;
            }
        });
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * The footer says there is no more data and onLoadMore is no longer called (until the next
     * full refresh).
     */
    public void showNoMoreData() {
        state = STATE_NO_MORE;
        loadRequested = false;
        notifyFooterChanged();
    }

    /**
     * The footer says loading failed; tapping it calls onRetry.
     */
    public void showLoadFailed() {
        state = STATE_FAILED;
        loadRequested = false;
        notifyFooterChanged();
    }

    private void notifyFooterChanged() {
        notifyItemChanged(getItemCount() - 1);
    }

    private boolean isFooter(int position) {
        return position == innerAdapter.getItemCount();
    }

    /**
     * Posted, so the listener may change the adapter (e.g. showNoMoreData) outside a layout pass.
     */
    private void requestLoadMore() {
        if (state != STATE_LOADING || loadRequested || onLoadListener == null
                || innerAdapter.getItemCount() == 0) {
            return;
        }
        loadRequested = true;
        Runnable action = () -> {
            if (onLoadListener != null) {
                onLoadListener.onLoadMore();
            }
        };
        if (recyclerView != null) {
            recyclerView.post(action);
        } else {
            action.run();
        }
    }

    private void retry() {
        state = STATE_LOADING;
        loadRequested = true;
        notifyFooterChanged();
        if (onLoadListener != null) {
            onLoadListener.onRetry();
        }
    }

    @Override
    public int getItemCount() {
        return innerAdapter.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            return ITEM_TYPE_LOAD_MORE;
        }
        return innerAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        if (isFooter(position)) {
            return RecyclerView.NO_ID;
        }
        return innerAdapter.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_LOAD_MORE) {
            return new FooterViewHolder(context);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            bindFooter((FooterViewHolder) holder);
            requestLoadMore();
            return;
        }
        innerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder instanceof FooterViewHolder) {
            onBindViewHolder(holder, position);
            return;
        }
        innerAdapter.onBindViewHolder(holder, position, payloads);
    }

    private void bindFooter(FooterViewHolder footer) {
        if (innerAdapter.getItemCount() == 0) {
            footer.content.setVisibility(View.GONE);
            return;
        }
        footer.content.setVisibility(View.VISIBLE);
        switch (state) {
            case STATE_NO_MORE:
                footer.progressBar.setVisibility(View.GONE);
                footer.textView.setText("没有更多数据了");
                footer.content.setOnClickListener(null);
                footer.content.setClickable(false);
                break;
            case STATE_FAILED:
                footer.progressBar.setVisibility(View.GONE);
                footer.textView.setText("加载失败，点击重试");
                footer.content.setOnClickListener(v -> retry());
                break;
            default:
                footer.progressBar.setVisibility(View.VISIBLE);
                footer.textView.setText("正在加载...");
                footer.content.setOnClickListener(null);
                footer.content.setClickable(false);
                break;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        innerAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollListener);
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
        innerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof FooterViewHolder) {
            requestLoadMore();
            return;
        }
        innerAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof FooterViewHolder) {
            return;
        }
        innerAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof FooterViewHolder) {
            return;
        }
        innerAdapter.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        if (holder instanceof FooterViewHolder) {
            return false;
        }
        return innerAdapter.onFailedToRecycleView(holder);
    }

    /**
     * The footer row, built in code: a small spinner and a grey text, centred.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout content;
        final ProgressBar progressBar;
        final TextView textView;

        FooterViewHolder(Context context) {
            this(context, new FrameLayout(context));
        }

        private FooterViewHolder(Context context, FrameLayout root) {
            super(root);
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER);
            content.setMinimumHeight(DensityUtil.dp2px(context, 48));
            root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            int size = DensityUtil.dp2px(context, 18);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(size, size);
            progressParams.rightMargin = DensityUtil.dp2px(context, 8);
            content.addView(progressBar, progressParams);

            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(Color.parseColor("#999999"));
            content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public interface OnLoadListener {
        /**
         * The footer came into view: load the next page, then notify (or call showNoMoreData).
         */
        void onLoadMore();

        /**
         * The "load failed" footer was tapped.
         */
        default void onRetry() {
        }
    }
}
