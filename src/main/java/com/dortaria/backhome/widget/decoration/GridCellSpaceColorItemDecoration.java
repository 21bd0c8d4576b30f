/*
 * Paints in one colour the gaps that the inherited grid spacing reserves. getItemOffsets reserves
 * the space, and onDraw runs before the items are drawn. It fills a bar below and to the right of
 * each child currently laid out, plus top and left edge bars when includeEdge is set. The paint
 * colour and the inherited spanCount, spacing and includeEdge are fixed at construction.
 */
package com.dortaria.backhome.widget.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridCellSpaceColorItemDecoration extends GridCellSpaceItemDecoration {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GridCellSpaceColorItemDecoration(int spanCount, int spacing, @ColorInt int color, boolean includeEdge) {

		super(spanCount, spacing, includeEdge);

		paint.setColor(color);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		drawHorizontalSpaces(c, parent);
		drawVerticalSpaces(c, parent);
	}

	public void drawHorizontalSpaces(Canvas c, RecyclerView parent) {

		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {

			final View child = parent.getChildAt(i);

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			final int left = child.getLeft() - params.leftMargin;
			// Reaching spacing past the right edge makes the bottom bar also cover the corner
			// where it meets the gap on the right.
			final int right = child.getRight() + params.rightMargin + spacing;
			final int bottom = child.getBottom() + params.bottomMargin;
			// top here lies spacing pixels below bottom, so the rectangle is the gap directly
			// under the child.
			final int top = bottom + spacing;

			// draw bottom decoration
			c.drawRect(left, bottom, right, top, paint);

			// draw top decoration
			if (includeEdge && i < spanCount) {
				final int decoBottom = child.getTop() - params.topMargin - spacing;
				final int decoTop = decoBottom + spacing;
				c.drawRect(left, decoBottom, right, decoTop, paint);
			}
		}
	}

	public void drawVerticalSpaces(Canvas c, RecyclerView parent) {

		final int childCount = parent.getChildCount();

		for (int i = 0; i < childCount; i++) {

			final View child = parent.getChildAt(i);

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			final int top = child.getTop() - params.topMargin;
			final int bottom = child.getBottom() + params.bottomMargin;
			final int left = child.getRight() + params.rightMargin;
			final int right = left + spacing;

			// draw right decoration
			c.drawRect(left, top, right, bottom, paint);

			// draw left decoration
			if (includeEdge && i % spanCount == 0) {
				final int decoRight = child.getLeft() - params.leftMargin - spacing;
				final int decoLeft = decoRight + spacing;
				c.drawRect(decoRight, top, decoLeft, bottom, paint);
			}
		}
	}


	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// These offsets match the superclass exactly; the bars drawn above depend on this layout.
		int position = parent.getChildAdapterPosition(view); // item position
		int column = position % spanCount; // item column
		if (includeEdge) {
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
