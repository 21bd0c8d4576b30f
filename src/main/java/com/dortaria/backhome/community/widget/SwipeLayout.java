package com.dortaria.backhome.community.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Row that reveals a menu by swiping left. The first child is the content, the second the menu,
 * which sits right of the content and slides in with it.
 */
public class SwipeLayout extends FrameLayout {

    private final ViewDragHelper dragHelper;
    private View contentView;
    private View menuView;
    /**
     * Current left edge of the content: 0 when closed, -menu width when open.
     */
    private int contentLeft;
    private boolean swipeEnable = true;
    private float downX;
    private float downY;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = getChildAt(0);
        menuView = getChildAt(1);
    }

    /**
     * A disabled row closes at once and ignores swipes.
     */
    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            quickClose();
        }
    }

    /**
     * Closes the menu without animation.
     */
    public void quickClose() {
        dragHelper.abort();
        contentLeft = 0;
        layoutChildren();
    }

    private boolean isReady() {
        return contentView != null && menuView != null;
    }

    private int menuWidth() {
        return menuView.getMeasuredWidth();
    }

    private boolean isOpen() {
        return isReady() && contentLeft < 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    private void layoutChildren() {
        if (!isReady()) {
            return;
        }
        int width = getWidth();
        int contentTop = contentView.getTop();
        contentView.layout(contentLeft, contentTop, contentLeft + width, contentTop + contentView.getMeasuredHeight());
        int menuLeft = contentLeft + width;
        int menuTop = menuView.getTop();
        menuView.layout(menuLeft, menuTop, menuLeft + menuWidth(), menuTop + menuView.getMeasuredHeight());
    }

    private void smoothOpen(boolean open) {
        int target = open ? -menuWidth() : 0;
        if (dragHelper.smoothSlideViewTo(contentView, target, contentView.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnable || !isReady()) {
            return super.onInterceptTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        // While open, a touch on the content belongs to this row: it either drags or closes.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOpen() && ev.getX() < contentView.getRight()) {
            return true;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnable || !isReady()) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Keeps the list from scrolling once the finger clearly moves sideways.
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            if (dx > dragHelper.getTouchSlop() && dx > dy) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        if (action == MotionEvent.ACTION_UP && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE
                && isOpen() && event.getX() < contentView.getRight()) {
            smoothOpen(false);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return swipeEnable && (child == contentView || child == menuView);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return menuWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (child == contentView) {
                return Math.max(-menuWidth(), Math.min(0, left));
            }
            int width = getWidth();
            return Math.max(width - menuWidth(), Math.min(width, left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = changedView == contentView ? left : left - getWidth();
            // Moves the other child along with the dragged one.
            layoutChildren();
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean open;
            if (xvel < -dragHelper.getMinVelocity()) {
                open = true;
            } else if (xvel > dragHelper.getMinVelocity()) {
                open = false;
            } else {
                open = -contentLeft > menuWidth() / 2;
            }
            int target = open ? -menuWidth() : 0;
            if (releasedChild == contentView) {
                dragHelper.settleCapturedViewAt(target, releasedChild.getTop());
            } else {
                dragHelper.settleCapturedViewAt(target + getWidth(), releasedChild.getTop());
            }
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }
}
