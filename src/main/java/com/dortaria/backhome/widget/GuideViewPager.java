/*
 * Extends the pager so that every touch also passes through a GestureDetector. The detector
 * records the direction of the last fling and reports single taps together with the page currently
 * shown. Normal paging still works, because onTouchEvent returns the pager's own handling.
 */
package com.dortaria.backhome.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GuideViewPager extends ViewPager {
    private GestureDetector gestureDetector;
    private boolean isNext;

    private GuideViewPager.OnClickGuideViewListener onClickGuideViewListener;

    public void setOnClickGuideViewListener(GuideViewPager.OnClickGuideViewListener onClickGuideViewListener) {
        this.onClickGuideViewListener = onClickGuideViewListener;
    }

    public GuideViewPager(Context context) {
        super(context);
        init();
    }

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                // A finger moving left, where the start x is greater than the end x, counts as
                // moving to the next page; equal x values leave isNext unchanged.
                if (e1.getRawX() - e2.getRawX() > 0) {
                    // 向左滑动
                    isNext = true;
                    return true;
                } else if (e1.getRawX() - e2.getRawX() < 0) {
                    // 向右滑动
                    isNext = false;
                    return true;
                }

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap is consumed only when a listener exists; the position is the page shown
                // at the moment of the tap.
                if (onClickGuideViewListener != null) {
                    onClickGuideViewListener.onGuideViewClick(getCurrentItem());
                    return true;
                }

                return super.onSingleTapUp(e);
            }
        });
    }

    /**
     * Direction of the most recent fling; false until the first fling.
     */
    public boolean isNext() {
        return isNext;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector's result is ignored, so the pager's scrolling and paging still receive
        // every event.
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    public interface OnClickGuideViewListener {
        void onGuideViewClick(int position);
    }
}
