/*
 * Computes divider rectangles and item offsets for rows stacked vertically, taking the divider
 * height from whichever provider the base class holds and the horizontal insets from a
 * MarginProvider. Both overrides get the height from the same getDividerSize, so the reserved gap
 * and the drawn divider agree. Margins are asked per adapter position, so they can differ row by
 * row. They default to zero unless the Builder is given margins or a provider before create().
 */
package com.dortaria.backhome.widget.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a horizontal divider under each child (above it in reverse layout), spanning the parent width minus padding and the
 * provider's margins. Offsets and divider positions both follow the child's translation.
 */
public class HorizontalDividerItemDecoration extends FlexibleDividerDecoration {

    /**
     * Copied from the Builder at construction and queried per position on every bounds
     * calculation.
     */
    private MarginProvider marginProvider;

    protected HorizontalDividerItemDecoration(Builder builder) {
        super(builder);
        this.marginProvider = builder.marginProvider;
    }

    @Override
    protected Rect getDividerBounds(int position, RecyclerView parent, View child) {
        final Rect bounds = new Rect(0, 0, 0, 0);
        // Translation is added on both axes so the divider follows a child that is offset from its
        // laid-out spot, as during an animation.
        final int translationX = (int) ViewCompat.getTranslationX(child);
        final int translationY = (int) ViewCompat.getTranslationY(child);
        // The cast relies on the child belonging to a RecyclerView, whose children carry
        // RecyclerView.LayoutParams; the vertical margins push the divider outside the child's
        // margin box.
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

        // Example: parent width 1080, padding 16 on each side, left margin 24, right margin 0, no
        // translation gives left = 16 + 24 = 40 and right = 1080 - 16 - 0 = 1064.
        bounds.left = parent.getPaddingLeft() + marginProvider.getLeftMargin(position, parent) + translationX;
        bounds.right = parent.getWidth() - parent.getPaddingRight() - marginProvider.getRightMargin(position, parent) + translationX;

        final int dividerSize = getDividerSize(position, parent);
        // A drawable divider gets a rectangle dividerSize high. A paint divider gets a zero-height
        // line at the stroke centre: with child bottom 100, bottomMargin 0 and stroke 4, the line is
        // at y 102 and the stroke covers 100 to 104.
        if (dividerType == DividerType.DRAWABLE) {
            // In reverse layout the rectangle ends above the child's top margin and extends upward by
            // dividerSize.
            if (isReverseLayout) {
                bounds.bottom = child.getTop() - params.topMargin + translationY;
                bounds.top = bounds.bottom - dividerSize;
            } else {
                bounds.top = child.getBottom() + params.bottomMargin + translationY;
                bounds.bottom = bounds.top + dividerSize;
            }
        } else {
            if (isReverseLayout) {
                // The half stroke is subtracted here because the line sits above the child's top
                // instead of below its bottom.
                bounds.top = child.getTop() - params.topMargin - (dividerSize / 2) + translationY;
            } else {
                bounds.top = child.getBottom() + params.bottomMargin + (dividerSize / 2) + translationY;
            }
            bounds.bottom = bounds.top;
        }

        return bounds;
    }

    @Override
    protected void setItemOffsets(Rect outRect, int position, RecyclerView parent) {
        // Reverse layout reserves dividerSize above every item. Otherwise dividerSize is reserved below every item.
        if (isReverseLayout) {
            outRect.set(0, getDividerSize(position, parent), 0, 0);
        } else {
            outRect.set(0, 0, 0, getDividerSize(position, parent));
        }
    }

    /**
     * Priority is paint, then size, then drawable: a paint's stroke width, truncated to int, wins
     * even when a size provider is also set. A drawable reports its intrinsic height, which is -1
     * for drawables that have none. With no provider at all, this throws.
     */
    private int getDividerSize(int position, RecyclerView parent) {
        if (paintProvider != null) {
            return (int) paintProvider.getPaint(position, parent).getStrokeWidth();
        } else if (sizeProvider != null) {
            return sizeProvider.getSize(position, parent);
        } else if (drawableProvider != null) {
            return drawableProvider.getDrawable(position, parent).getIntrinsicHeight();
        }

        throw new RuntimeException("failed to get size");
    }

    /**
     * Supplies left and right insets for each adapter position.
     */
    public interface MarginProvider {

        int getLeftMargin(int position, RecyclerView parent);

        int getRightMargin(int position, RecyclerView parent);
    }

    public static class Builder extends FlexibleDividerDecoration.Builder<Builder> {

        private MarginProvider marginProvider;

        public Builder(Context context) {
            super(context);

            // Zero on both sides, so by default the divider spans the full width inside the
            // parent's padding.
            marginProvider = new MarginProvider() {
                @Override
                public int getLeftMargin(int position, RecyclerView parent) {
                    return 0;
                }

                @Override
                public int getRightMargin(int position, RecyclerView parent) {
                    return 0;
                }
            };
        }

        public Builder setMargins(final int left, final int right) {
            // Captures fixed pixel values; every position gets the same two.
            return setMarginProvider(new MarginProvider() {
                @Override
                public int getLeftMargin(int position, RecyclerView parent) {
                    return left;
                }

                @Override
                public int getRightMargin(int position, RecyclerView parent) {
                    return right;
                }
            });
        }

        public Builder setMargin(int margin) {
            return setMargins(margin, margin);
        }

        public Builder setMarginsRes(@DimenRes int leftId, @DimenRes int rightId) {
            // Both dimension resources are resolved to pixels once, at call time.
            return setMargins(resources.getDimensionPixelSize(leftId), resources.getDimensionPixelSize(rightId));
        }

        public Builder setMarginRes(@DimenRes int id) {
            return setMarginsRes(id, id);
        }

        public Builder setMarginProvider(MarginProvider marginProvider) {
            // The last call wins, because setMargins, setMargin and the resource variants all end
            // here.
            this.marginProvider = marginProvider;
            return this;
        }

        public HorizontalDividerItemDecoration create() {
            // The base builder's validation runs first; the constructor then reads the margin
            // provider from this builder.
            checkParams();
            return new HorizontalDividerItemDecoration(this);
        }
    }

}
