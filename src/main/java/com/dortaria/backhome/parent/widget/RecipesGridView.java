/*
 * Lays out a list of strings as a grid of equal-width single-line cells, built from plain
 * LinearLayouts and thin separator views. The style setters only store values; setData then stores
 * the list and rebuilds every child view from them, so the setters must be called before setData,
 * and later changes take effect only on the next setData. Each row is a horizontal layout of
 * columnCount cells split by vertical lines, and rows are stacked vertically with horizontal lines
 * between them.
 */
package com.dortaria.backhome.parent.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class RecipesGridView extends LinearLayout {
    /**
     * Held by reference, not copied; later changes to the caller's list show only after the next
     * setData.
     */
    private List<String> data;
    // 每一行的列数目
    private int columnCount;
    // 单元格高度
    private int cellHeight;
    // 单元格内字体大小
    private int cellTextSize;
    // 单元格内字体颜色
    private int cellTextColor;
    // 分隔线大小
    private int separateLineStrokeSize;
    // 分隔线颜色
    private int separateLineColor;

    public RecipesGridView(Context context) {
        super(context);
        init();
    }

    public RecipesGridView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipesGridView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 设置数据
     * @param data 数据列表
     */
    public void setData(@NonNull List<String> data){
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * 刷新从新添加View
     */
    private void notifyDataSetChanged() {
        // 移除所有view，因为可能发生多次调用
        removeAllViews();

        int size = data.size();
        if (data == null || data.isEmpty()) {return;}
        // 根据列数和数据条数，计算总行数
        int lineCount = (size + columnCount - 1) / columnCount;
        // 根据行数，添加Horizontal LinearLayout
        for (int i = 0; i < lineCount; i++) {
            // lineCount is the item count rounded up to whole rows: 7 items with 3 columns give (7
            // + 3 - 1) / 3 = 3 rows.
            addLineView(i);
            // Separators go only between rows, so n rows get n - 1 horizontal lines.
            if (i < lineCount - 1) {
                addLineSeparateView();
            }
        }
    }

    /**
     * 添加一行视图
     * @param lineIndex 一行视图索引
     */
    private void addLineView(int lineIndex) {
        List<String> lineData = data;
        LinearLayout lineLayout = new LinearLayout(getContext());
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Row height is cellHeight in pixels, and the cells fill it with MATCH_PARENT.
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, cellHeight);
        lineLayout.setLayoutParams(layoutParams);

        for (int i = 0; i < columnCount; i++) {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(4, 4, 4, 4);
            LayoutParams textViewLayoutParams= new LayoutParams(
                    0, LayoutParams.MATCH_PARENT);
            // Zero width with weight 1 splits whatever width the fixed-width separators leave
            // equally among the cells.
            textViewLayoutParams.weight = 1;
            textView.setLayoutParams(textViewLayoutParams);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(cellTextColor);
            // cellTextSize is applied as raw pixels, not sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextSize);
            // 将一维索引，转换成二维索引，方法：行索引乘以列数目，再加上列索引
            int index = lineIndex * columnCount + i;
            // With 7 items and 3 columns, row 2 maps to indexes 6, 7 and 8; only index 6 exists,
            // so the other two cells get empty text and the last row keeps the grid shape.
            if (index < lineData.size()) {textView.setText(lineData.get(index));}
            else {textView.setText("");}

            lineLayout.addView(textView);
            // 判断是否要添加分隔线
            if (i < columnCount - 1) {
                View separateView = new View(getContext());
                separateView.setBackgroundColor(separateLineColor);
                separateView.setLayoutParams(new LayoutParams(separateLineStrokeSize, LayoutParams.MATCH_PARENT));
                lineLayout.addView(separateView);
            }
        }
        addView(lineLayout);
    }

    /**
     * 添加行分隔线
     */
    private void addLineSeparateView() {
        View separateView = new View(getContext());
        separateView.setBackgroundColor(separateLineColor);
        // Spans the full width with a height of separateLineStrokeSize pixels.
        separateView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, separateLineStrokeSize));
        addView(separateView);
    }

    /**
     * Read only when rows are built, so it must be at least 1 before setData is called.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public void setCellTextSize(int cellTextSize) {
        this.cellTextSize = cellTextSize;
    }

    public void setCellTextColor(int cellTextColor) {
        this.cellTextColor = cellTextColor;
    }

    public void setSeparateLineStrokeSize(int separateLineStrokeSize) {
        this.separateLineStrokeSize = separateLineStrokeSize;
    }

    public void setSeparateLineColor(int separateLineColor) {
        this.separateLineColor = separateLineColor;
    }
}
