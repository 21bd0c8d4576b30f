package com.dortaria.lib.base.recyclerview;

import android.content.Context;
import android.support.annotation.LayoutRes;

import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.base.ItemViewDelegate;

import java.util.List;

/**
 * 描述：单一布局的通用适配器，子类只需实现 convert
 */
public abstract class CommonRecyclerViewAdapter<T> extends MultiItemTypeAdapter<T> {

    public CommonRecyclerViewAdapter(Context context, @LayoutRes final int layoutId, List<T> dataList) {
        super(context, dataList);
        // The single delegate takes every item, so binding still goes through
        // MultiItemTypeAdapter.onBindViewHolder (which subclasses may override).
        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                return true;
            }

            @Override
            public void convert(CommonRecyclerViewHolder holder, T item, int position) {
                CommonRecyclerViewAdapter.this.convert(holder, item, position);
            }
        });
    }

    protected abstract void convert(CommonRecyclerViewHolder holder, T item, int position);
}
