/*
 * Adds the parent decoration's vertical linear spacing to RecyclerView items. Items whose adapter
 * positions appear in the given list get a fixed top offset instead of the usual one. The offsets
 * are computed per item as the RecyclerView lays out.
 */
package com.dortaria.backhome.community.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;

public class DynamicItemDecoration extends SpaceItemDecoration {
    private int topSpacing;
    private int[] positions;

    /**
     * A position list left empty means no item gets topSpacing.
     */
    public DynamicItemDecoration(int spacing, int topSpacing, int... positions) {
        super(spacing, 0, Model.Linear, Orientation.Vertical);
        this.topSpacing = topSpacing;
        this.positions = positions;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The parent fills outRect first, so the top value set below replaces only its top.
        super.getItemOffsets(outRect, view, parent, state);
        // A view not yet bound to an adapter position gives RecyclerView.NO_POSITION (-1), which
        // matches only if -1 was passed in.
        int position = parent.getChildAdapterPosition(view);
        boolean containsPosition = containsPosition(position);
        if (containsPosition) {
            outRect.top = topSpacing;
        }
    }

    /**
     * Runs a linear scan on every call, which is cheap for the few positions this expects.
     */
    private boolean containsPosition(int targetPosition) {
        for (int position : positions) {
            if (targetPosition == position) {
                return true;
            }
        }
        return false;
    }

}
