package com.dortaria.lib.base.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;

import java.util.List;

/**
 * 描述：列表适配器基类，持有数据并分发条目点击/长按
 */
public abstract class AbstractRecyclerViewAdapter<T> extends RecyclerView.Adapter<CommonRecyclerViewHolder> {

    /**
     * Read by subclasses. The list is held by reference, so a caller's changes to its own list
     * show after a notify.
     */
    protected List<T> dataList;
    /**
     * Package-private (not protected) so it does not shadow a context of the code around an
     * anonymous subclass.
     */
    final Context context;
    private OnItemClickListener onItemClickListener;

    public AbstractRecyclerViewAdapter(Context context, List<T> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    /**
     * Replaces the list (by reference) and refreshes the whole list.
     */
    public void setData(List<T> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Called once per holder right after it is created. Wires a tap / long press on the item
     * view to the item click listener (the listener is read at click time). Subclasses that
     * override this call super.
     */
    public void onViewHolderCreated(final CommonRecyclerViewHolder holder, View itemView) {
        itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(v, holder, position);
            }
        });
        itemView.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                return onItemClickListener.onItemLongClick(v, holder, position);
            }
            return false;
        });
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        /**
         * @return true if the long press was consumed
         */
        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }
}
