/*
 * Adds spacing around each item of a LinearLayoutManager list and, when a colour is given, paints
 * colour bars between the attached children. Both getItemOffsets and onDraw hand off to an entrust
 * object built lazily from the layout manager seen on the first call. LinearEntrust is the only
 * implementation. For any other manager nothing is built, so no offsets or bars appear. Offsets
 * depend on adapter positions, while drawing walks the child views currently attached.
 */
package com.dortaria.backhome.widget.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Built on the first offsets or draw call and then reused, so the layout manager present at
     * that moment fixes the behaviour. While it stays null because the manager isn't linear,
     * creation is attempted again on every call.
     */
    private SpacesItemDecorationEntrust entrust;
    private int dividerWidth;
    private int dividerHeight;
    /**
     * Left at 0 by the two-argument constructor, which means no bars are painted and only spacing
     * is applied.
     */
    private int color;

    /**
     * @param sizeX 默认是宽
     * @param sizeY 默认是高
     */
    public LinearItemDecoration(int sizeX, int sizeY) {
        this.dividerWidth = sizeX;
        this.dividerHeight = sizeY;
    }

    public LinearItemDecoration(int sizeX, int sizeY, int dividerColor) {
        this(sizeX, sizeY);
        this.color = dividerColor;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (entrust == null) {
            entrust = createEntrust(parent.getLayoutManager());
        }
        if (entrust != null) {
            entrust.drawDividers(c, parent, state);
        }
        super.onDraw(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (entrust == null) {
            entrust = createEntrust(parent.getLayoutManager());
        }
        if (entrust != null) {
            entrust.computeItemOffsets(outRect, view, parent, state);
        }
    }

    private SpacesItemDecorationEntrust createEntrust(RecyclerView.LayoutManager manager) {
        SpacesItemDecorationEntrust entrust;
        if (manager instanceof LinearLayoutManager) {
            entrust = new LinearEntrust(dividerWidth, dividerHeight, color);
        } else {
            entrust = null; //除 LinearLayoutManager 外的其他布局管理器，不会绘制偏移，表现的是，不能使用这种管理器了
        }
        return entrust;
    }

    public abstract class SpacesItemDecorationEntrust {
        protected int dividerWidth;
        protected int dividerHeight;
        protected Drawable divider;


        public SpacesItemDecorationEntrust(int sizeX, int sizeY, int dividerColor) {
            this.dividerWidth = sizeX;
            this.dividerHeight = sizeY;
            // A colour of 0 counts as none, so no divider drawable exists and drawDividers returns
            // at once.
            if (dividerColor != 0) {
                this.divider = new ColorDrawable(dividerColor);
            }
        }

        abstract void drawDividers(Canvas c, RecyclerView parent, RecyclerView.State state);


        abstract void computeItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state);
    }

    public class LinearEntrust extends SpacesItemDecorationEntrust {

        public LinearEntrust(int sizeX, int sizeY, int dividerColor) {
            super(sizeX, sizeY, dividerColor);
        }

        @Override
        public void drawDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            // Nothing is drawn without a divider drawable or without attached children.
            if (divider == null || layoutManager.getChildCount() == 0) {
                return;
            }
            final int childCount = parent.getChildCount();

            if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {

                // Stops at childCount - 1, so no bar follows the last attached child.
                for (int i = 0; i < childCount - 1; i++) {
                    final View child = parent.getChildAt(i);
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Centres the bar in the top decoration space. If this is the only decoration,
                    // the top decoration equals dividerHeight: with 8 that gives (8 + 1 - 8) / 2 =
                    // 0 in integer arithmetic, so the bar starts at the child's bottom and is 8
                    // tall.
                    float dividerTop = child.getBottom() + (layoutManager.getTopDecorationHeight(child) + 1 - dividerHeight) / 2;
                    final int left = parent.getPaddingLeft() + layoutManager.getLeftDecorationWidth(child) + params.leftMargin;
                    final int right = parent.getWidth() - layoutManager.getLeftDecorationWidth(child) - parent.getPaddingRight() - params.rightMargin;
                    final int top = (int) dividerTop;
                    final int bottom = (int) (top + dividerHeight);
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            } else {
                for (int i = 0; i < childCount - 1; i++) {
                    final View child = parent.getChildAt(i);
                    // The same centring is done along x using the left decoration width, so the
                    // vertical bar starts at the child's right edge when this is the only
                    // decoration.
                    final float dividerLeft = child.getRight() + (layoutManager.getLeftDecorationWidth(child) + 1 - dividerWidth) / 2;
                    final int left = (int) dividerLeft;
                    final int top = layoutManager.getTopDecorationHeight(child);
                    final int right = (int) (left + dividerWidth);
                    final int bottom = parent.getHeight() - layoutManager.getTopDecorationHeight(child);
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }

        }

        @Override
        public void computeItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
                // Only the last adapter item gets a bottom offset. With dividerHeight 8, every
                // item has 8 above it and the last item also has 8 below, so the list is closed
                // off without extra space between rows.
                if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1) {
                    outRect.bottom = dividerHeight;
                }
                outRect.top = dividerHeight;
                // In a vertical list both sides of every item use dividerWidth.
                outRect.left = dividerWidth;
                outRect.right = dividerWidth;
            } else {
                // In a horizontal list only the last item gets right spacing, while every item
                // gets left, top and bottom spacing.
                if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1) {
                    outRect.right = dividerWidth;
                }
                outRect.top = dividerHeight;
                outRect.left = dividerWidth;
                outRect.bottom = dividerHeight;
            }
        }
    }

}
