package com.dortaria.lib.base.recyclerview.base;

import android.support.annotation.LayoutRes;

/**
 * 描述：多类型列表中一种条目的布局与绑定
 */
public interface ItemViewDelegate<T> {

    @LayoutRes
    int getItemViewLayoutId();

    /**
     * Whether this delegate shows the item at this position.
     */
    boolean isForViewType(T item, int position);

    void convert(CommonRecyclerViewHolder holder, T item, int position);
}
