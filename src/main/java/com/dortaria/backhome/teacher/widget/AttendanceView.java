/*
 * Shows a list of items of any type in a seven-column grid, one cell per item, and hands cell
 * rendering and clicks to listeners supplied by the caller. Every constructor inflates
 * widget_calendar_view_layout into this vertical LinearLayout, takes its first child as the
 * RecyclerView, and attaches an adapter over the view's own data list. setData copies new items
 * into that list and refreshes the adapter. An OnShowItemCellListener must be set before any cell
 * is bound; the click listener is optional.
 */
package com.dortaria.backhome.teacher.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.widget.decoration.GridCellSpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.AbstractRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class AttendanceView<T> extends LinearLayout {
    private static final String TAG = "AttendanceView";
    private OnClickCellListener onClickCellListener;
    private OnShowItemCellListener onShowItemCellListener;
    private Context context;
    private CommonRecyclerViewAdapter<T> adapter;
    private RecyclerView recyclerView;
    /**
     * List owned by the view that backs the adapter; setData refills it in place, so the adapter
     * keeps working on the same instance.
     */
    private ArrayList<T> data = new ArrayList<>();

    public AttendanceView(Context context) {
        super(context);
        initSelf(context);
    }

    public AttendanceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initSelf(context);
    }

    public AttendanceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSelf(context);
    }

    private void initSelf(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.widget_calendar_view_layout, this);
        setBackgroundColor(Color.WHITE);
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        initAttendanceView(context);
    }

    private void initAttendanceView(Context context) {
        // Requires the inflated layout's first child to be a RecyclerView; anything else fails
        // this cast.
        recyclerView = (RecyclerView) getChildAt(0);
        // Seven columns per row; the decoration receives the same column count and a 20 dp value
        // converted to pixels.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 7, GridLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new GridCellSpaceItemDecoration(7, DensityUtil.dp2px(context, 20), true));
        initAttendanceData();
    }

    private void initAttendanceData() {
        // The first call, from the constructor, creates and attaches the adapter; later calls,
        // from setData, only refresh it.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<T>(context, R.layout.item_calendar_date, data) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, T item, int position) {
                    // Binding a cell throws if no show listener is set, so
                    // setOnShowItemCellListener must be called before any items are bound.
                    if (onShowItemCellListener == null)
                        throw new NullPointerException("单元格显示监听器不能为null");
                    onShowItemCellListener.onShowCell((TextView) holder.getView(R.id.tv_calendar_cell), item, position);
                }
            };
            adapter.setOnItemClickListener(new AbstractRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                    if (onClickCellListener == null) return;
                    // The position indexes the same data list the adapter renders.
                    T t = data.get(position);
                    onClickCellListener.onCellClick(t);
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int i) {
                    // Returning false leaves long presses unhandled.
                    return false;
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the items, so later changes to the caller's list are not shown until setData is
     * called again.
     */
    public void setData(@NonNull List<T> data) {
        this.data.clear();
        this.data.addAll(data);
        initAttendanceData();
    }

    public void setOnClickCellListener(@NonNull OnClickCellListener onClickCellListener) {
        this.onClickCellListener = onClickCellListener;
    }

    public void setOnShowItemCellListener(@NonNull OnShowItemCellListener onShowItemCellListener) {
        this.onShowItemCellListener = onShowItemCellListener;
    }

    /**
     * Has its own type parameter, separate from the view's T; the view stores both listeners as
     * raw types.
     */
    public interface OnClickCellListener<T> {
        void onCellClick(@NonNull T t);
    }

    public interface OnShowItemCellListener<T> {
        void onShowCell(@NonNull TextView cell, T t, int position);
    }
}
