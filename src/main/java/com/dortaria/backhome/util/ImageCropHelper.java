package com.dortaria.backhome.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.dortaria.backhome.common.CropImageActivity;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.IOException;

import timber.log.Timber;

/**
 * 图片旋转角度读取与裁剪
 */
public class ImageCropHelper {
    private static final String TAG = "ImageCropHelper";

    private ImageCropHelper() {
    }

    /**
     * 读取图片的拍摄角度（EXIF），没有记录时为 0
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "readPictureDegree: ");
            return 0;
        }
    }

    /**
     * 按角度旋转图片
     */
    public static Bitmap rotateImageView(int degree, Bitmap bitmap) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * 裁剪头像，未指定裁剪形状时为圆形
     */
    public static void startCropAvatar(Activity activity, String imagePath, ImageCropParams params, int requestCode) {
        startCrop(activity, imagePath, params, CropImageView.CropMode.CIRCLE, requestCode);
    }

    /**
     * 自由裁剪，未指定裁剪形状时为自由形状
     */
    public static void startCropFree(Activity activity, String imagePath, ImageCropParams params, int requestCode) {
        startCrop(activity, imagePath, params, CropImageView.CropMode.FREE, requestCode);
    }

    private static void startCrop(Activity activity, String imagePath, ImageCropParams params,
                                  CropImageView.CropMode defaultCropMode, int requestCode) {
        if (params == null) {
            params = ImageCropParamsBuilder.create().build();
        }
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra(CropImageActivity.EXTRA_IMAGE_PATH, imagePath);
        intent.putExtra(CropImageActivity.EXTRA_CROP_MODE, params.cropMode != null ? params.cropMode : defaultCropMode);
        intent.putExtra(CropImageActivity.EXTRA_COMPRESS_QUALITY, params.compressQuality);
        intent.putExtra(CropImageActivity.EXTRA_OUTPUT_MAX_WIDTH, params.outputMaxWidth);
        intent.putExtra(CropImageActivity.EXTRA_OUTPUT_MAX_HEIGHT, params.outputMaxHeight);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 裁剪结果：成功时为裁剪后图片（缓存目录中的 JPEG 文件）的 Uri，否则为 null
     */
    public static Uri onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            return data.getData();
        }
        return null;
    }

    /**
     * 裁剪参数，由 ImageCropParamsBuilder 创建
     */
    public static class ImageCropParams {
        final int compressQuality;
        final CropImageView.CropMode cropMode;
        final int outputMaxWidth;
        final int outputMaxHeight;

        private ImageCropParams(ImageCropParamsBuilder builder) {
            this.compressQuality = builder.compressQuality;
            this.cropMode = builder.cropMode;
            this.outputMaxWidth = builder.outputMaxWidth;
            this.outputMaxHeight = builder.outputMaxHeight;
        }
    }

    public static class ImageCropParamsBuilder {
        // JPEG quality 0-100
        private int compressQuality = 90;
        private CropImageView.CropMode cropMode;
        // 0 means no limit
        private int outputMaxWidth;
        private int outputMaxHeight;

        private ImageCropParamsBuilder() {
        }

        public static ImageCropParamsBuilder create() {
            return new ImageCropParamsBuilder();
        }

        public ImageCropParamsBuilder compressQuality(int compressQuality) {
            this.compressQuality = compressQuality;
            return this;
        }

        public ImageCropParamsBuilder cropMode(CropImageView.CropMode cropMode) {
            this.cropMode = cropMode;
            return this;
        }

        public ImageCropParamsBuilder outputMaxSize(int maxWidth, int maxHeight) {
            this.outputMaxWidth = maxWidth;
            this.outputMaxHeight = maxHeight;
            return this;
        }

        public ImageCropParams build() {
            return new ImageCropParams(this);
        }
    }
}
