/*
 * Reserves even spacing between the cells of a grid with spanCount columns by setting each item's
 * offsets from its column. With includeEdge the outer border also gets a full gap; without it,
 * only the gaps between cells do.
 */
package com.dortaria.backhome.widget.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridCellSpaceItemDecoration extends RecyclerView.ItemDecoration {

	protected int spanCount;
	protected int spacing;
	protected boolean includeEdge;
	
	public GridCellSpaceItemDecoration(int spanCount, int spacing, boolean includeEdge) {
		this.spanCount = spanCount;
		this.spacing = spacing;
		this.includeEdge = includeEdge;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view); // item position
		int column = position % spanCount; // item column
		if (includeEdge) {
			// With spanCount 7 and spacing 70, column 0 gets left 70 and right 10, and column 1
			// gets 60 and 20, so each inner gap sums to 70. Without the edge, column 0 gets 0 and
			// 60, and column 1 gets 10 and 50.
			outRect.left = spacing - column * spacing / spanCount;
			outRect.right = (column + 1) * spacing / spanCount;
			if (position < spanCount) { // top edge
				outRect.top = spacing;
			}
			outRect.bottom = spacing; // item bottom
		} else {
			outRect.left = column * spacing / spanCount;
			outRect.right = spacing - (column + 1) * spacing / spanCount;
			if (position >= spanCount) {
				outRect.top = spacing; // item top
			}
		}
	}
}
