/*
 * Sets per-item spacing for grid and linear lists from each item's adapter position alone; nothing
 * is drawn. The Model and Orientation passed to the constructor select one branch of
 * getItemOffsets. The grid branches read position parity as the row or column, so they suit
 * layouts with two spans. Any side a branch leaves unset stays 0.
 */
package com.dortaria.backhome.widget.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * GridView、LinearView间隔装饰工具
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int verticalSpacing;
    private int horizontalSpacing;
    private Model model;
    /**
     * Null with the three-argument constructor; null never equals Horizontal, so it follows the
     * vertical branches.
     */
    private Orientation orientation;
    /**
     * Selects a two-column grid whose position 0 gets no offsets at all, which makes the odd
     * positions the left column.
     */
    private boolean isTwoColumn;
    private boolean includeTopEdge;

    public SpaceItemDecoration(int verticalSpacing, int horizontalSpacing, Model model) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.model = model;
    }

    public SpaceItemDecoration(int verticalSpacing, int horizontalSpacing, Model model, Orientation orientation) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.model = model;
        this.orientation = orientation;
    }

    public SpaceItemDecoration(int verticalSpacing, int horizontalSpacing, Model model, Orientation orientation, boolean includeTopEdge) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.model = model;
        this.orientation = orientation;
        this.includeTopEdge = includeTopEdge;
    }

    public SpaceItemDecoration(int verticalSpacing, int horizontalSpacing, Model model, Orientation orientation, boolean includeTopEdge, boolean isTwoColumn) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
        this.model = model;
        this.orientation = orientation;
        this.includeTopEdge = includeTopEdge;
        this.isTwoColumn = isTwoColumn;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Resets outRect to zero, which every branch relies on for the sides it doesn't set.
        super.getItemOffsets(outRect, view, parent, state);
        // A view with no adapter position yields -1, and -1 % 2 is -1 in Java, so such a view
        // takes the even-position branches.
        if (model == Model.Grid) {
            if (orientation == Orientation.Horizontal) {
                // Even positions get half the vertical spacing below them and odd positions half
                // above. With 20, each side gets 10, so the two rows end up 20 apart.
                if (parent.getChildAdapterPosition(view) % 2 == 1) {
                    outRect.top = verticalSpacing / 2;
                } else {
                    outRect.bottom = verticalSpacing / 2;
                }
                // Positions 0 and 1 form the first column and get no left offset.
                if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == 1) {
                } else {
                    outRect.left = horizontalSpacing;
                }
            } else {
                if (isTwoColumn) {
                    // With horizontalSpacing 20, an odd item gets left 20 and right 10, and an
                    // even item gets left 10 and right 20. That leaves 20 at both outer edges and
                    // 10 + 10 between the columns.
                    if (parent.getChildAdapterPosition(view) % 2 == 1) {
                        outRect.left = horizontalSpacing;
                        outRect.right = horizontalSpacing / 2;
                    } else if (parent.getChildAdapterPosition(view) == 0) {
                        outRect.top = 0;
                        outRect.left = 0;
                        outRect.right = 0;
                        outRect.bottom = 0;
                    } else {
                        outRect.left = horizontalSpacing / 2;
                        outRect.right = horizontalSpacing;
                    }
                    if (!includeTopEdge) {
                        // Positions 0 to 2 (position 0 and the first pair) stay flush with the
                        // top.
                        if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == 1 || parent.getChildAdapterPosition(view) == 2) {
                            outRect.top = 0;
                        } else {
                            outRect.top = verticalSpacing;
                        }
                    } else {
                        if (parent.getChildAdapterPosition(view) == 0) {
                        } else {
                            outRect.top = verticalSpacing;
                        }
                    }
                } else {
                    // Without position 0 set apart, the even positions form the left column and
                    // get the full spacing on their outer edge.
                    if (parent.getChildAdapterPosition(view) % 2 == 0) {
                        outRect.left = horizontalSpacing;
                        outRect.right = horizontalSpacing / 2;
                    } else {
                        outRect.left = horizontalSpacing / 2;
                        outRect.right = horizontalSpacing;
                    }
                    if (!includeTopEdge) {
                        // Positions 0 and 1 are the first row and get no top spacing.
                        if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == 1) {
                        } else {
                            outRect.top = verticalSpacing;
                        }
                    } else {
                        outRect.top = verticalSpacing;
                    }
                }
            }
        } else {
            // In the linear model every item except the first gets verticalSpacing above it; in
            // horizontal orientation it also gets horizontalSpacing on its left, and the top
            // spacing remains.
            if (parent.getChildAdapterPosition(view) == 0) {
            } else {
                outRect.top = verticalSpacing;
            }
            if (parent.getChildAdapterPosition(view) == 0 || orientation != Orientation.Horizontal) {
            } else {
                outRect.left = horizontalSpacing;
            }
        }
    }

    public enum Orientation {
        Horizontal,
        Vertical
    }

    public enum Model {
        Grid,
        Linear
    }
}
