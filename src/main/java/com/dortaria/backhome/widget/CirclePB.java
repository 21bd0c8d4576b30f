/*
 * Builds a circular progress indicator by inflating circle_progress into this RelativeLayout and
 * stacking four CircleImage layers (logo bitmap, background ring, percentage arc, spinning arc)
 * with a TextView. Constructors read styled attributes first, then call initView, which positions
 * the layers for the text position and calls initData to push diameter, colors, widths and the
 * bitmap into the layers and start or reset the progress. Most setters change one field and rerun
 * initView, so the layers are rebuilt from the fields each time. Percent mode shows the percent
 * arc and hides the spinning one; rotate mode does the reverse.
 */
package com.dortaria.backhome.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.lib.base.util.DensityUtil;

import timber.log.Timber;

/**
 * 环形图片
 */
public class CirclePB extends RelativeLayout {

    public static final int TEXT_INDEX_TOP = 0;
    public static final int TEXT_INDEX_CENTER = 1;
    public static final int TEXT_INDEX_BOTTOM = 2;

    private Context context;

    private CircleImage mIvLogo;
    private TextView tvProgressText;
    private CircleImage mIvProgressRotate;
    private CircleImage mIvProgressPercent;
    private CircleImage mIvProgressBackground;

    //圆的直径
    private float imageDiameter;
    //最大进度值
    private int MAX;
    //文字颜色,进度条颜色,进度条背景色
    private int textColor, progressColor, progressBackgroundColor;
    //进度条宽度
    private float progressWidth;
    //文字位置,是否是百分比进度条
    private int textIndex;
    private boolean progressStylePercent;
    //文字内容，文字大小,当前进度,旋转进度条速度
    private String textString;
    /**
     * CurrentProgress is in the same units as MAX; textSize is in sp.
     */
    private float textSize, CurrentProgress;
    private int progressSpeed;

    private RotateAnimation rotateAnimation;

    private int resourceId;
    /**
     * Set by setCircleImageBitmap so the next initData only swaps the bitmap and leaves the
     * progress layers and animation alone; initData clears it.
     */
    private boolean changebitmap = false;
    private Bitmap codeBitmap;
    /**
     * True when the logo comes from the cpbImage resource, false when it comes from codeBitmap.
     */
    private boolean bitmapIsByXml = true;


    public CirclePB(Context context) {
        super(context);
        this.context = context;
        // Attributes must be read before initView, which reads textIndex and imageDiameter.
        initAttrs(null);
        initView(context);
    }

    public CirclePB(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttrs(attrs);
        initView(context);
    }

    public CirclePB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttrs(attrs);
        initView(context);
    }


    private void initAttrs(AttributeSet attrs) {
        // Dimensions come back in pixels, so the width default 2 means 2 px.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CirclePB);
        imageDiameter = ta.getDimension(R.styleable.CirclePB_cpbSrcDiameter, 0);
        // Without cpbImage the logo falls back to codeBitmap, which stays null until
        // setCircleImageBitmap; a null bitmap draws nothing.
        resourceId = ta.getResourceId(R.styleable.CirclePB_cpbImage, 0);
        if (resourceId == 0) {
            bitmapIsByXml = false;
        }
        progressColor = ta.getColor(R.styleable.CirclePB_cpbProgressColor, 0xFF00FF00);
        progressBackgroundColor = ta.getColor(R.styleable.CirclePB_cpbProgressBackgroundColor, 0xFF888888);
        progressWidth = ta.getDimension(R.styleable.CirclePB_cpbProgressWidth, 2);
        progressStylePercent = ta.getBoolean(R.styleable.CirclePB_cpbProgressPercentStyle, false);
        progressSpeed = ta.getInteger(R.styleable.CirclePB_cpbProgressRotateSpeed, 700);
        MAX = ta.getInteger(R.styleable.CirclePB_cpbProgressMax, 100);

        textString = ta.getString(R.styleable.CirclePB_cpbTextString);
        // Read as an integer and later applied as sp.
        textSize = ta.getInteger(R.styleable.CirclePB_cpbTextSize, 15);
        textColor = ta.getColor(R.styleable.CirclePB_cpbTextColor, 0xFF888888);
        textIndex = ta.getInteger(R.styleable.CirclePB_cpbTextVerticalPosition, TEXT_INDEX_CENTER);
        ta.recycle();
    }

    private void initView(Context context) {
        // Inflates with this as root only on the first call, while mIvLogo is still null; later
        // calls look the children up again in this layout.
        View view = mIvLogo == null ? View.inflate(context, R.layout.circle_progress, this) : this;
        mIvLogo = (CircleImage) view.findViewById(R.id.iv_logo);
        mIvProgressBackground = (CircleImage) view.findViewById(R.id.iv_progress_background);
        mIvProgressPercent = (CircleImage) view.findViewById(R.id.iv_progress_percent);
        mIvProgressRotate = (CircleImage) view.findViewById(R.id.iv_progress_rotate);
        tvProgressText = (TextView) view.findViewById(R.id.tv_progress_text);
        // Top: the layers sit below the text, so the text stays above the circle.
        if (textIndex == TEXT_INDEX_TOP) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(BELOW, tvProgressText.getId());
            tvProgressText.setPadding(0, 0, 0, 0);
            // The four layers share one LayoutParams so they overlap exactly.
            mIvLogo.setLayoutParams(layoutParams);
            mIvProgressBackground.setLayoutParams(layoutParams);
            mIvProgressPercent.setLayoutParams(layoutParams);
            mIvProgressRotate.setLayoutParams(layoutParams);
        }
        if (textIndex == TEXT_INDEX_CENTER) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(CENTER_IN_PARENT);
            tvProgressText.setPadding(0, 0, 0, 0);
            mIvLogo.setLayoutParams(layoutParams);
            mIvProgressBackground.setLayoutParams(layoutParams);
            mIvProgressPercent.setLayoutParams(layoutParams);
            mIvProgressRotate.setLayoutParams(layoutParams);
        }
        // Bottom: layers pinned to the top and the text padded down by the diameter, so its glyphs
        // appear under the circle; a textIndex outside 0..2 leaves layer params as they were.
        if (textIndex == TEXT_INDEX_BOTTOM) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ALIGN_PARENT_TOP);
            tvProgressText.setPadding(0, (int) imageDiameter, 0, 0);
            mIvLogo.setLayoutParams(layoutParams);
            mIvProgressBackground.setLayoutParams(layoutParams);
            mIvProgressPercent.setLayoutParams(layoutParams);
            mIvProgressRotate.setLayoutParams(layoutParams);
        }
        initData();
    }

    /**
     * 初始化属性，设置bitmap显示
     */
    private void initData() {
        if (bitmapIsByXml) {
            // A zero diameter skips decoding because CircleImage would not draw it anyway; copy
            // gives a mutable ARGB_8888 bitmap.
            if (resourceId != 0 && imageDiameter != 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId).copy(Bitmap.Config.ARGB_8888, true);
                mIvLogo.setImageBitmap(bitmap, imageDiameter, progressWidth, CircleImage.IS_CIRCLE_IMAGE);
            }
        } else {
            mIvLogo.setImageBitmap(codeBitmap, imageDiameter, progressWidth, CircleImage.IS_CIRCLE_IMAGE);
        }
        // Skipped after a bitmap-only change so a spinning arc is not restarted.
        if (!changebitmap) {
            if (progressStylePercent) {
                mIvProgressRotate.setVisibility(GONE);
                mIvProgressPercent.setVisibility(VISIBLE);
                // Percent mode redraws the arc at 0 each time initView runs; CurrentProgress keeps
                // its value until setCurrentProgress is called again.
                mIvProgressPercent.setCurrentProgress(MAX, 0, imageDiameter, progressWidth, progressColor, CircleImage.IS_PERCENT_PROGRESS);
                mIvProgressBackground.setProgressBackground(imageDiameter, progressWidth, progressBackgroundColor, CircleImage.IS_PROGRESS_BACKGROUND);
            } else {
                System.out.println("旋转进度条");
                mIvProgressRotate.setVisibility(VISIBLE);
                mIvProgressPercent.setVisibility(GONE);
                mIvProgressRotate.setRotateProgress(imageDiameter, progressWidth, progressColor, CircleImage.IS_ROTATE_PROGRESS);
                mIvProgressBackground.setProgressBackground(imageDiameter, progressWidth, progressBackgroundColor, CircleImage.IS_PROGRESS_BACKGROUND);
                // A new animation replaces any earlier one on the rotate layer.
                startRotateProgress();
            }
        }
        tvProgressText.setText(textString);
        tvProgressText.setTextSize(textSize);
        tvProgressText.setTextColor(textColor);

        // Text params are rebuilt each time: centered for the middle position, horizontally
        // centered at the top of the layout otherwise, with the bottom case pushed down by its top
        // padding.
        LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switch (textIndex) {
            case TEXT_INDEX_TOP:
                textLayoutParams.addRule(CENTER_HORIZONTAL);
                break;
            case TEXT_INDEX_CENTER:
                textLayoutParams.addRule(CENTER_IN_PARENT);
                break;
            case TEXT_INDEX_BOTTOM:
                textLayoutParams.addRule(CENTER_HORIZONTAL);
                break;
        }
        tvProgressText.setLayoutParams(textLayoutParams);
        changebitmap = false;
    }

    /**
     * 设置成旋转进度条，开始旋转
     */
    public void changeToRotateProgressAndStart() {
        // Visibility is set here, then initView starts the spin through initData's rotate branch.
        progressStylePercent = false;
        mIvProgressRotate.setVisibility(VISIBLE);
        mIvProgressPercent.setVisibility(GONE);
        initView(context);
    }

    /**
     * 设置旋转进度条速度
     */
    public void setRotateProgressSpeed(int progressSpeed) {
        // Ignored with a log while percent mode has the rotate layer hidden; otherwise initView
        // restarts the animation with the new duration in ms.
        if (mIvProgressRotate.getVisibility() == GONE) {
            Timber.tag("alex").d("CirclePB:旋转进度条未显示,需要使用changeToRotateProgressAndStart()切换到旋转进度模式");
            return;
        }
        this.progressSpeed = progressSpeed;
        initView(context);
    }

    /**
     * 设置bitmap
     */
    public void setCircleImageBitmap(boolean isXml, Bitmap codeBitmap) {
        this.bitmapIsByXml = isXml;
        this.codeBitmap = codeBitmap;
        changebitmap = true;
        initView(context);
    }

    /**
     * 设置直径，dp单位
     */
    public void setImageDiameter(float imageDiameter) {
        // Converted from dp to px. The layer hidden next is shown again by the mode switch that
        // follows, which rebuilds all layers at the new size.
        this.imageDiameter = DensityUtil.dp2px(context, imageDiameter);
        if (progressStylePercent) {
            mIvProgressPercent.setVisibility(GONE);
            changeToPercentProgress();
        } else {
            mIvProgressRotate.setVisibility(GONE);
            changeToRotateProgressAndStart();
        }
    }

    /**
     * 开始旋转形进度,内部函数，不对外提供
     */
    private void startRotateProgress() {
        // Spins about the view's center: one full turn per progressSpeed ms (700 by default),
        // repeated without end (-1), at constant speed.
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(progressSpeed);
        rotateAnimation.setRepeatCount(-1);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        mIvProgressRotate.startAnimation(rotateAnimation);
    }

    /**
     * 停止旋转形进度
     */
    public void stopRotateProgress() {
        // Any later initView in rotate mode starts the spin again.
        mIvProgressRotate.clearAnimation();
        rotateAnimation = null;
    }

    /**
     * 设置进度条宽度,dp单位
     */
    public void setProgressWidth(float progressWidth) {
        // dp to px; initView then redraws every layer with the new stroke.
        this.progressWidth = DensityUtil.dp2px(context, progressWidth);
        initView(context);
    }

    /**
     * 设置最大百分比
     */
    public void setProgressMaxValue(int MaxValue) {
        // Takes effect through initView; in percent mode that also resets the arc to 0.
        this.MAX = MaxValue;
        initView(context);
    }

    public int getProgressMaxValue() {
        return MAX;
    }

    public float getCurrentProgress() {
        return CurrentProgress;
    }

    /**
     * 设置进度条颜色
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        initView(context);
    }

    /**
     * 切换成百分比进度条
     */

    public void changeToPercentProgress() {
        progressStylePercent = true;
        // Stops the spin before initView hides the rotate layer and shows the percent one at 0.
        mIvProgressRotate.clearAnimation();
        initView(context);
    }

    /**
     * 设置当前进度
     */

    public void setCurrentProgress(float currentProgress) {
        // Stored even when ignored, so getCurrentProgress reflects the last call.
        this.CurrentProgress = currentProgress;
        if (mIvProgressPercent.getVisibility() == GONE) {
            Timber.tag("alex").d("CirclePB:百分比进度条未显示,需要使用changeToPercentProgress()切换到百分比进度模式");
            return;
        }
        progressStylePercent = true;
        // Only the percent layer redraws; with MAX 200 and progress 50 the arc sweeps 90 degrees.
        mIvProgressPercent.setCurrentProgress(MAX, CurrentProgress, imageDiameter, progressWidth, progressColor, CircleImage.IS_PERCENT_PROGRESS);

    }

    /**
     * 设置文字颜色
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        tvProgressText.setTextColor(textColor);
    }

    /**
     * 设置文字大小,单位sp
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // Applied in sp directly, then initView reapplies the same value.
        tvProgressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSize);
        initView(context);
        invalidate();
    }

    /**
     * 设置文字起点（显示位置）
     */
    public void setTextIndex(int textIndex) {
        this.textIndex = textIndex;
        initView(context);
    }

    /**
     * 设置显示的文字
     */
    public void setTextString(String textString) {
        this.textString = textString;
        // Sets the text without rebuilding; a later initView sets the same stored string.
        tvProgressText.setText(this.textString);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = (int) getMeasuredSize(widthMeasureSpec, true);
        int measureHeight = (int) getMeasuredSize(heightMeasureSpec, false);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    public float getMeasuredSize(int measureSpec, boolean isWidth) {
        int mode = MeasureSpec.getMode(measureSpec);
        int mSize = MeasureSpec.getSize(measureSpec);
        int padding;
        if (isWidth) {
            padding = getPaddingLeft() + getPaddingRight();
        } else {
            if (textIndex == TEXT_INDEX_TOP) {
                // Height adds the text's measured height minus its top padding, which is 0 here
                // for the top position.
                padding = getPaddingTop() + getPaddingBottom() + tvProgressText.getMeasuredHeight() - tvProgressText.getPaddingTop();
            } else if (textIndex == TEXT_INDEX_CENTER) {
                // Centered text overlaps the circle and adds nothing.
                padding = getPaddingTop() + getPaddingBottom();
            } else {
                // For the bottom position the text's top padding equals the diameter, so
                // subtracting it counts only the glyph height: diameter 100 and text measured at
                // 130 add 30.
                padding = getPaddingTop() + getPaddingBottom() + tvProgressText.getMeasuredHeight() - tvProgressText.getPaddingTop();
            }
        }
        //当布局参数设置为精确值时
        if (mode == MeasureSpec.EXACTLY) {
            return mSize;
        }
        float measureResult = imageDiameter + padding;
        //最大尺寸(AT_MOST)时
        if (mode == MeasureSpec.AT_MOST) {
            // AT_MOST caps the result; UNSPECIFIED returns diameter plus padding as is.
            measureResult = Math.min(measureResult, mSize);
        }

        return measureResult;
    }
}
