// Stand-in for the device camera behind the QR scanner view (QRCodeView): there is no camera here, a test
// or run hands pictures to the open camera with showPicture(Bitmap), which it delivers as preview frames.
package com.dortaria.base.zbar.core;

import android.graphics.Bitmap;

/**
 * The one camera of the device. open() fails while it is in use or after setAvailable(false)
 * (no camera, or permission refused).
 */
public final class ScanCamera {
    public interface FrameCallback {
        void onPreviewFrame(Bitmap frame);
    }

    private static boolean available = true;
    private static ScanCamera opened = null;

    private FrameCallback frameCallback = null;
    private boolean torchOn = false;

    private ScanCamera() {
    }

    /**
     * @return the camera, or null when there is none or it is in use
     */
    public static ScanCamera open() {
        if (!available || opened != null) {
            return null;
        }
        opened = new ScanCamera();
        return opened;
    }

    public void setFrameCallback(FrameCallback callback) {
        this.frameCallback = callback;
    }

    public void setTorch(boolean on) {
        torchOn = on;
    }

    public void release() {
        torchOn = false;
        frameCallback = null;
        if (opened == this) {
            opened = null;
        }
    }

    // ------------------------------------------------------------------ for tests and runs

    /**
     * false makes the next open() fail, as with no camera or a refused camera permission.
     */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /**
     * The open camera delivers the picture as its next preview frame, on the calling thread
     * (call it on the main thread). False when no camera is open.
     */
    public static boolean showPicture(Bitmap picture) {
        ScanCamera camera = opened;
        if (camera == null || camera.frameCallback == null) {
            return false;
        }
        camera.frameCallback.onPreviewFrame(picture);
        return true;
    }

    public static boolean isTorchOn() {
        return opened != null && opened.torchOn;
    }
}
