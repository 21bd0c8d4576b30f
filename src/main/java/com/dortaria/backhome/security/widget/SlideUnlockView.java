/*
 * Implements a slide-to-unlock bar. Dragging the inner slide layout sideways moves it by changing
 * its left and right margins, fades the label as the drag grows, and reports each step through
 * CallBack.onSlided. On release, the drag distance is compared with a limit taken from the view
 * width and threshold. An animation then either snaps the block back to the start or carries it to
 * the far end and fires onUnlocked. isUnLocked is set by those animations and makes later touches
 * be refused until resetView runs the snap-back animation.
 */
package com.dortaria.backhome.security.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.lib.base.util.DensityUtil;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * 滑动解锁控件
 */
public class SlideUnlockView extends RelativeLayout implements View.OnTouchListener {

    private static final String DEFAULT_SLIDE_LABEL_TEXT = "滑动解锁";
    private static final float DEFAULT_THRESHOLD = 0.5f; // 阈值，滑动距离超过控件宽度的该比例时，判定是解锁成功
    private static final int DEFAULT_SLIDE_BLOCK_WIDTH_DP = 50;
    private static final int DEFAULT_LABEL_TEXT_SIZE_SP = 14;
    private static final long DEFAULT_DURATION_LONG = 200;
    private static final long DEFAULT_DURATION_SHORT = 100;
    /**
     * Unlock distance in pixels; onTouch overwrites it at the start of every call, before any use.
     */
    private int distanceLimit = 600;
    // 属性
    private int backgroundResId;
    private int slideBlockResId;
    private int slideBlockSuccessResId;
    /**
     * Edge length in pixels of the square slide block image; it also bounds how far the block may
     * be dragged.
     */
    private int slideBlockWidth;
    private String labelText;
    private boolean allowLabelTextAlphaChange;
    private int labelTextSize;
    private int labelTextColor;
    /**
     * Fraction of the view width that the drag must exceed to unlock.
     */
    private float threshold;

    // View
    private View rootView;
    private RelativeLayout rlSlide;
    private ImageView ivSlide;
    private TextView tvLabel;

    // variable
    private int lastX;
    private int actionDownX;
    /**
     * Signed distance in pixels from the ACTION_DOWN position to the current pointer; cleared to 0
     * when either end animation stops.
     */
    private int slidedDistance;
    /**
     * Set only by the end animations; while true, ACTION_DOWN is rejected.
     */
    private boolean isUnLocked;
    private CallBack callback;

    public SlideUnlockView(Context context) {
        super(context);
        initAttrs(context, null);
        initView();
    }

    public SlideUnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initView();
    }

    public SlideUnlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        initView();
    }

    /**
     * The one-argument constructor passes null attrs, so every field takes its default value
     * below.
     */
    protected void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideUnlockView);
        slideBlockWidth = (int) typedArray.getDimension(R.styleable.SlideUnlockView_suvBlockWidth,
                DensityUtil.dp2px(context, DEFAULT_SLIDE_BLOCK_WIDTH_DP));
        // Resource ids default to -1, so the later > 0 checks skip setting an image or background
        // when the attribute is absent.
        slideBlockResId = typedArray.getResourceId(R.styleable.SlideUnlockView_suvBlock, -1);
        slideBlockSuccessResId = typedArray.getResourceId(R.styleable.SlideUnlockView_suvBlockSuccess, -1);
        backgroundResId = typedArray.getResourceId(R.styleable.SlideUnlockView_suvBackground, -1);
        labelText = typedArray.getString(R.styleable.SlideUnlockView_suvLabel);
        // getDimension returns pixels, which is why initView applies the size with COMPLEX_UNIT_PX
        // rather than as sp.
        labelTextSize = (int) typedArray.getDimension(R.styleable.SlideUnlockView_suvLabelSize,
                DensityUtil.sp2px(context, DEFAULT_LABEL_TEXT_SIZE_SP));
        labelTextColor = typedArray.getColor(R.styleable.SlideUnlockView_suvLabelColor,
                ContextCompat.getColor(context, android.R.color.white));
        allowLabelTextAlphaChange = typedArray.getBoolean(R.styleable.SlideUnlockView_suvLabelAlphaChange,
                true);
        threshold = typedArray.getFloat(R.styleable.SlideUnlockView_suvThreshold, DEFAULT_THRESHOLD);
        // The default label is applied after recycle because getString returns null for a missing
        // attribute.
        typedArray.recycle();
        if (TextUtils.isEmpty(labelText)) {
            labelText = DEFAULT_SLIDE_LABEL_TEXT;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initView() {
        // Inflates into this view itself (attachToRoot true), so the child ids below are found
        // within this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_slide_unlock_view, this, true);
        rootView = findViewById(R.id.rl_root);
        rlSlide = findViewById(R.id.rl_slide);
        ivSlide = findViewById(R.id.iv_slide);
        tvLabel = findViewById(R.id.tv_label);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivSlide.getLayoutParams();
        // The block is made square from the configured width in pixels.
        layoutParams.width = layoutParams.height = slideBlockWidth;
        ivSlide.setLayoutParams(layoutParams);

        setImageDefault();
        if (backgroundResId > 0) {
            rootView.setBackgroundResource(backgroundResId);
        }
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        tvLabel.setTextColor(labelTextColor);
        tvLabel.setText(labelText);
        // Touches go to the inner slide layout, not to this view, so onTouch receives rlSlide as
        // v.
        rlSlide.setOnTouchListener(this);
    }

    /**
     * Fades the label linearly with the drag: with distanceLimit 300, a drag of 150 gives alpha 1
     * - 150/300 = 0.5, and any drag at or beyond the limit hides it fully.
     */
    private void resetTextViewAlpha(int dis) {
        if (Math.abs(dis) >= Math.abs(distanceLimit)) {
            tvLabel.setAlpha(0.0f);
        }
        else {
            float alpha = 1 - (Math.abs(dis) * 1.0f / Math.abs(distanceLimit));
            tvLabel.setAlpha(alpha);
        }
    }

    /**
     * 滑到最左
     */
    private void scrollToLeft(final View view) {
        // The drag moved the block by its left margin, so animating translationX to minus that
        // margin puts it back where a zero margin would; the margins themselves stay as dragged.
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        // 平移动画
        ViewAnimator.animate(new View[]{rlSlide})
                .translationX(ViewHelper.getTranslationX(view), -params.leftMargin)
                .interpolator(new AccelerateInterpolator())
                .duration(DEFAULT_DURATION_LONG)
                .onStop((AnimationListener.Stop) () -> {
                    // Runs after the snap-back: clears the drag, restores the label and reports a
                    // distance of 0, so listeners can reset any progress shown.
                    slidedDistance = 0;
                    if (allowLabelTextAlphaChange) {
                        tvLabel.setAlpha(1.0f);
                    }
                    isUnLocked = false;
                    if (callback != null) {
                        callback.onSlided(slidedDistance);
                    }
                    setImageDefault();
                }).start();
    }

    /**
     * 滑动到最右
     */
    private void scrollToRight(final View view) {
        // Cancels the dragged left margin, then translates by the rlSlide width minus the block
        // width, carrying the block to the far end over the shorter duration.
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        ViewAnimator.animate(new View[]{rlSlide})
                .translationX(ViewHelper.getTranslationX(view),
                        rlSlide.getWidth() - params.leftMargin - slideBlockWidth)
                .interpolator(new AccelerateInterpolator())
                .duration(DEFAULT_DURATION_SHORT)
                .onStop((AnimationListener.Stop) () -> {
                    slidedDistance = 0;
                    if (allowLabelTextAlphaChange) {
                        tvLabel.setAlpha(0.0f);
                    }
                    // isUnLocked becomes true only once the animation stops, so a touch during the
                    // animation is still accepted by ACTION_DOWN.
                    isUnLocked = true;
                    if (slideBlockSuccessResId > 0) {
                        ivSlide.setImageResource(slideBlockSuccessResId);
                    }
                    if (callback != null) {
                        callback.onUnlocked();
                    }
                }).start();
    }

    /**
     * 复位
     */
    public void resetView() {
        // Sets the image at once; when the snap-back animation stops it clears isUnLocked again
        // and reports onSlided(0).
        isUnLocked = false;
        setImageDefault();
        scrollToLeft(rlSlide);
    }

    private void setImageDefault() {
        if (slideBlockResId > 0) {
            ivSlide.setImageResource(slideBlockResId);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Recomputed on every event so that a change in width is picked up; with a width of 600
        // and threshold 0.5 the limit is 300.
        distanceLimit = (int) ((float) getWidth() * threshold);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false declines the gesture, so no MOVE or UP events follow and the
                // block stays at the end until resetView.
                if (isUnLocked) { // 已经解锁状态
                    return false;
                }
                else {
                    // Raw screen coordinates are used so that the moving view's own position does
                    // not skew the offsets.
                    lastX = (int) event.getRawX();
                    actionDownX = (int) event.getRawX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // xOffset is the step since the last accepted event and moves the margins;
                // slidedDistance is the total since ACTION_DOWN and drives the bounds, alpha and
                // unlock.
                int xOffset = ((int) event.getRawX()) - lastX;
                slidedDistance = ((int) event.getRawX()) - actionDownX;
                MarginLayoutParams params = (MarginLayoutParams) v.getLayoutParams();
                int left = params.leftMargin;
                int top = params.topMargin;
                int right = params.rightMargin;
                int bottom = params.bottomMargin;
                left = left + xOffset;
                right = right - xOffset;
                // Out-of-range moves are consumed without moving the block or updating lastX, so
                // the next accepted step is measured from the last accepted position; with a width
                // of 600 and a 150 px block, only totals from 1 to 450 move it.
                if (slidedDistance <= 0 || slidedDistance > getWidth() - slideBlockWidth) {
                    return true;
                }
                params.setMargins(left, top, right, bottom);
                v.setLayoutParams(params);

                // 根据滑动的距离，可以做相应的渐变操作
                if (allowLabelTextAlphaChange) {
                    resetTextViewAlpha(slidedDistance);
                }
                // 可以将距离回调出去
                if (callback != null) {
                    callback.onSlided(slidedDistance);
                }

                // 每次滑动后需要再次初始化lastX
                lastX = (int) event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                // Only a distance strictly greater than the limit unlocks; equal snaps back.
                // ACTION_UP and ACTION_CANCEL end a drag here.
                if (Math.abs(slidedDistance) > distanceLimit) {
                    scrollToRight(v);
                }
                else {
                    scrollToLeft(v);
                }
                break;
            // A cancelled gesture snaps back whatever the distance.
            case MotionEvent.ACTION_CANCEL:
                scrollToLeft(v);
                break;
        }
        // Every event except a DOWN while unlocked is consumed.
        return true;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null turns callbacks
     * off.
     */
    public void setCallback(CallBack callback) {
        this.callback = callback;
    }

    /**
     * 解锁控件的回调
     */
    public interface CallBack {
        /**
         * 解锁状态时的回调
         */
        void onUnlocked();

        /**
         * 滑动时的回调
         */
        default void onSlided(int distance) {
        }
    }
}
