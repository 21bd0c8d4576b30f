/*
 * Draws one of four circular layers on a square of side imageDiameter, chosen by sort: a bitmap
 * cropped to a circle, a short arc that CirclePB spins, a percentage arc, or a full background
 * ring. Each setter stores its geometry, color and sort, then calls invalidate so onDraw
 * dispatches to the matching draw method. The draw methods share one Paint and inset by half the
 * stroke width so rings stay inside the square. Measuring reports imageDiameter plus padding
 * unless the parent fixes the size.
 */
package com.dortaria.backhome.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class CircleImage extends AppCompatImageView {
    //圆形图片
    public static final int IS_CIRCLE_IMAGE = 0;
    //旋转进度
    public static final int IS_ROTATE_PROGRESS = 1;
    //百分比进度
    public static final int IS_PERCENT_PROGRESS = 2;
    //进度条背景
    public static final int IS_PROGRESS_BACKGROUND = 3;

    private Bitmap mBitmap;
    private float imageDiameter = 0;
    private float progressWidth;
    private int progressColor;
    private int progressBackgroundColor;
    /**
     * Sweep angle in degrees for the percent arc, kept at most 360.
     */
    private float currentProgressConvert;
    //绘制类型
    public int sort;

    /**
     * Reused by every draw method; each sets the style, width and color it needs before drawing.
     */
    private Paint paint = new Paint();

    public CircleImage(Context context) {
        super(context);
    }

    public CircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the ImageView's own drawable never shows; a sort outside
        // 0..3 draws nothing.
        switch (sort) {
            case IS_CIRCLE_IMAGE:
                drawBitmap(canvas);
                break;
            case IS_ROTATE_PROGRESS:
                drawRotateProgress(canvas);
                break;
            case IS_PERCENT_PROGRESS:
                drawPercentProgress(canvas);
                break;
            case IS_PROGRESS_BACKGROUND:
                drawProgressBackground(canvas);
                break;
        }
    }

    /**
     * 设置显示bitmap
     */
    public void setImageBitmap(Bitmap bitmap, float imageDiameter, float progressWidth, int sort) {
        this.sort = sort;
        this.progressWidth = progressWidth;
        this.imageDiameter = imageDiameter;
        this.mBitmap = bitmap;
        invalidate();
    }

    /**
     * 设置百分比进度条
     */
    public void setCurrentProgress(float maxProgress, float currentProgress, float diameter, float progressWidth, int progressColor, int sort) {
        this.sort = sort;
        this.imageDiameter = diameter;
        this.progressWidth = progressWidth;
        this.progressColor = progressColor;
        // Progress becomes degrees: max 100 and current 25 give 90. Results over 360 are clamped;
        // a zero max with positive progress gives Infinity, which also clamps to 360, while
        // negative values pass through.
        currentProgressConvert = currentProgress / maxProgress * 360;
        if (currentProgressConvert > 360) {
            currentProgressConvert = 360f;
        }
        invalidate();
    }

    /**
     * 设置旋转进度条
     */
    public void setRotateProgress(float diameter, float rotateProgressWidth, int rotateProgressColor, int sort) {
        this.sort = sort;
        this.progressColor = rotateProgressColor;
        this.imageDiameter = diameter;
        this.progressWidth = rotateProgressWidth;
        invalidate();
    }

    /**
     * 设置进度条背景
     */
    public void setProgressBackground(float diameter, float progressBgWidth, int progressBgColor, int sort) {
        this.sort = sort;
        this.imageDiameter = diameter;
        this.progressWidth = progressBgWidth;
        this.progressBackgroundColor = progressBgColor;
        invalidate();
    }

    private void drawBitmap(Canvas canvas) {
        if (mBitmap == null || imageDiameter == 0) {
            return;
        }
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int x = 0;
        int y = 0;
        /**
         * 判断宽高大小选择截取方式
         */
        if (height > width) {
            // Center-crops to a square: a 200x300 bitmap gives y = 50 and a 200x200 region; a
            // wider one shifts x instead.
            y = (height - width) / 2;
            height = width;
        } else if (height < width) {
            x = (width - height) / 2;
            width = height;
        }
        Matrix matrix = new Matrix();
        // Scales the square side to the diameter, e.g. 200 px to a 100 px diameter gives 0.5; the
        // scaled copy is created on every draw.
        float scale = (float) imageDiameter / width;
        matrix.postScale(scale, scale);
        Bitmap bitmap = Bitmap.createBitmap(mBitmap, x, y, width, width, matrix, true);
        // Draws into an offscreen layer so SRC_IN combines only the circle and the bitmap, not
        // what is already on the canvas; restoreToCount composites the result.
        int layerId = canvas.saveLayer(0, 0, imageDiameter, imageDiameter, paint, Canvas.ALL_SAVE_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.FILL);
        // The circle is the mask; only its coverage matters under SRC_IN, so the fill color never
        // shows. Its radius stops half a stroke short of the edge to match the ring layers.
        canvas.drawCircle(imageDiameter / 2, imageDiameter / 2, (float) imageDiameter / 2 - progressWidth / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // Cleared because the paint is shared and later ring draws must use normal blending.
        paint.setXfermode(null);
        canvas.restoreToCount(layerId);
    }


    private void drawRotateProgress(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(progressWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(progressColor);
        // A fixed 30-degree arc starting at the top and sweeping counterclockwise; the motion
        // comes from CirclePB rotating the whole view.
        canvas.drawArc(new RectF(0 + progressWidth / 2, 0 + progressWidth / 2, imageDiameter - progressWidth / 2, imageDiameter - progressWidth / 2),
                -90, -30, false, paint);
    }

    private void drawProgressBackground(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(progressWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(progressBackgroundColor);
        // Full ring centered in the square, radius inset by half the stroke.
        canvas.drawCircle((float) imageDiameter / 2, (float) imageDiameter / 2, (float) imageDiameter / 2 - progressWidth / 2, paint);
    }

    private void drawPercentProgress(Canvas canvas) {
        paint.setColor(progressColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(progressWidth);
        paint.setStyle(Paint.Style.STROKE);
        // Starts at 12 o'clock (-90) and sweeps clockwise by currentProgressConvert degrees.
        canvas.drawArc(new RectF(0 + progressWidth / 2, 0 + progressWidth / 2, imageDiameter - progressWidth / 2, imageDiameter - progressWidth / 2),
                -90, currentProgressConvert, false, paint);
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
        int padding = isWidth ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        //当布局参数设置为精确值时
        if (mode == MeasureSpec.EXACTLY) {
            // An exact size from the layout wins over the diameter.
            return mSize;
        }
        float measureResult = imageDiameter + padding;
        //最大尺寸(AT_MOST)时
        if (mode == MeasureSpec.AT_MOST) {
            // Example: diameter 100 and padding 10 give 110, capped to 80 under AT_MOST 80;
            // UNSPECIFIED keeps 110.
            measureResult = Math.min(measureResult, mSize);
        }

        return measureResult;
    }
}
