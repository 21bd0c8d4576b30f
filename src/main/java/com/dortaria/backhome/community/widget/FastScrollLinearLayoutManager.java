package com.dortaria.backhome.community.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

import timber.log.Timber;

/**
 * Vertical, non-reversed layout whose smooth scrolls have a capped duration for long distances.
 */
public class FastScrollLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "FastScrolling";

    public FastScrollLinearLayoutManager(Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Scroll direction for the target comes from this layout manager.
                        return FastScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    //This returns the milliseconds it takes to scroll one pixel.
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return super.calculateSpeedPerPixel(displayMetrics);
                    }

                    //This returns the milliseconds it takes to scroll dx pixels.
                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        //Distances above this are timed as this distance
                        final int MAX_MILLI = 3000;
                        // dx is a pixel distance. Anything over 3000 is timed as 3000 px, so far
                        // jumps take no longer than a 3000 px scroll and move faster per pixel.
                        if (dx > MAX_MILLI) {
                            //At this point 'dx' is a cap value
                            dx = MAX_MILLI;
                        }
                        //If its less than our cap, we'll just let it figure out what to do...
                        final int milliSeconds = super.calculateTimeForScrolling(dx);
                        // Logs each computed duration under the "FastScrolling" tag.
                        Timber.tag(TAG).d(String.valueOf(milliSeconds));
                        return milliSeconds;
                    }
                };
        //We need to set this or nothing will happen...
        linearSmoothScroller.setTargetPosition(position);
        // Replaces any smooth scroll already running on this layout manager.
        startSmoothScroll(linearSmoothScroller);
    }

}
