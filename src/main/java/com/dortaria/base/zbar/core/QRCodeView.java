package com.dortaria.base.zbar.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 扫码视图：相机预览 + 扫描框。startCamera 打开相机，startSpot 之后的预览帧交给子类识别，
 * 识别成功后停止识别并回调 Delegate.onScanQRCodeSuccess。
 */
public abstract class QRCodeView extends FrameLayout implements ScanCamera.FrameCallback {

    public interface Delegate {
        /**
         * 识别成功，识别随即停止，需再次 startSpot
         */
        void onScanQRCodeSuccess(String result);

        /**
         * 打开相机失败
         */
        void onScanQRCodeOpenCameraError();
    }

    private final ImageView previewView;
    private final ScanBoxView scanBoxView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable startSpotTask = this::startSpot;
    private ScanCamera camera = null;
    private Delegate delegate = null;
    private boolean spotting = false;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewView = new ImageView(context);
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewView.setBackgroundColor(Color.BLACK);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scanBoxView = new ScanBoxView(context);
        scanBoxView.setVisibility(View.GONE);
        addView(scanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        camera = ScanCamera.open();
        if (camera == null) {
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        camera.setFrameCallback(this);
    }

    public void stopCamera() {
        stopSpot();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        previewView.setImageDrawable(null);
    }

    public void startSpot() {
        handler.removeCallbacks(startSpotTask);
        spotting = true;
    }

    public void startSpotDelay(int delayMillis) {
        handler.removeCallbacks(startSpotTask);
        handler.postDelayed(startSpotTask, delayMillis);
    }

    public void stopSpot() {
        handler.removeCallbacks(startSpotTask);
        spotting = false;
    }

    public void showScanRect() {
        scanBoxView.setVisibility(View.VISIBLE);
    }

    public void openFlashlight() {
        if (camera != null) {
            camera.setTorch(true);
        }
    }

    public void closeFlashlight() {
        if (camera != null) {
            camera.setTorch(false);
        }
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    @Override
    public void onPreviewFrame(Bitmap frame) {
        previewView.setImageBitmap(frame);
        if (!spotting) {
            return;
        }
        String result = processBitmap(frame);
        if (result != null && spotting) {
            spotting = false;
            if (delegate != null) {
                delegate.onScanQRCodeSuccess(result);
            }
        }
    }

    /**
     * 识别一帧，未识别出返回 null
     */
    protected abstract String processBitmap(Bitmap frame);

    /**
     * 居中的方形扫描框
     */
    private static class ScanBoxView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ScanBoxView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int size = Math.min(getWidth(), getHeight()) * 2 / 3;
            int left = (getWidth() - size) / 2;
            int top = (getHeight() - size) / 2;
            canvas.drawRect(left, top, left + size, top + size, paint);
        }
    }
}
