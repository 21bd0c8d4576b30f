package com.dortaria.backhome.community.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortaria.backhome.common.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of up to 9 images. One image is shown large, four as 2 x 2, any other count three per
 * row. A tap on an image reports its index in the list.
 */
public class MultiImageView extends ViewGroup {

    public static final int MAX_COUNT = 9;
    private static final int COLUMNS = 3;
    private static final float SPACING_DP = 4f;

    private final List<String> imageList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private final int spacing;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public MultiImageView(Context context) {
        this(context, null);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Shows the first 9 urls of the list; a null list clears the grid.
     */
    public void setList(List<String> urls) {
        imageList.clear();
        if (urls != null) {
            imageList.addAll(urls.size() > MAX_COUNT ? urls.subList(0, MAX_COUNT) : urls);
        }
        removeAllViews();
        for (int i = 0; i < imageList.size(); i++) {
            final int position = i;
            ColorFilterImageView imageView = new ColorFilterImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            });
            addView(imageView);
            ImageLoader.loadImage(imageView, imageList.get(i));
        }
        requestLayout();
    }

    private int columnCount(int count) {
        if (count == 1) {
            return 1;
        }
        return count == 4 ? 2 : COLUMNS;
    }

    /**
     * Side of one cell: a third of the width for grids, two thirds for a single image.
     */
    private int cellSize(int width, int count) {
        int cell = (width - spacing * (COLUMNS - 1)) / COLUMNS;
        return count == 1 ? cell * 2 + spacing : cell;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int height = getPaddingTop() + getPaddingBottom();
        if (count > 0) {
            int cell = cellSize(contentWidth, count);
            int columns = columnCount(count);
            int rows = (count + columns - 1) / columns;
            int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(cellSpec, cellSpec);
            }
            height += rows * cell + (rows - 1) * spacing;
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int columns = columnCount(count);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int cell = child.getMeasuredWidth();
            int left = getPaddingLeft() + (i % columns) * (cell + spacing);
            int top = getPaddingTop() + (i / columns) * (cell + spacing);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
