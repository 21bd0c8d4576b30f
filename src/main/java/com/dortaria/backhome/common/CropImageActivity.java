package com.dortaria.backhome.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dortaria.backhome.util.ImageCropHelper;
import com.dortaria.lib.base.util.PictureUtil;
import com.dortaria.lib.base.util.ToastUtil;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * 图片裁剪页，由 ImageCropHelper 启动。确定后把裁剪结果以 JPEG 保存到缓存目录，
 * 通过 setResult(RESULT_OK, new Intent().setData(uri)) 返回其 Uri；返回键取消
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";

    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_CROP_MODE = "crop_mode";
    public static final String EXTRA_COMPRESS_QUALITY = "compress_quality";
    public static final String EXTRA_OUTPUT_MAX_WIDTH = "output_max_width";
    public static final String EXTRA_OUTPUT_MAX_HEIGHT = "output_max_height";

    // The source is decoded no larger than needed for this edge length before cropping.
    private static final int SOURCE_DECODE_SIZE = 1440;

    private CropImageView cropImageView;
    private int compressQuality;
    private int outputMaxWidth;
    private int outputMaxHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);
        CropImageView.CropMode cropMode = (CropImageView.CropMode) intent.getSerializableExtra(EXTRA_CROP_MODE);
        compressQuality = intent.getIntExtra(EXTRA_COMPRESS_QUALITY, 90);
        outputMaxWidth = intent.getIntExtra(EXTRA_OUTPUT_MAX_WIDTH, 0);
        outputMaxHeight = intent.getIntExtra(EXTRA_OUTPUT_MAX_HEIGHT, 0);

        initViews();

        Bitmap source = imagePath == null ? null : PictureUtil.decodeSampledBitmap(imagePath, SOURCE_DECODE_SIZE, SOURCE_DECODE_SIZE);
        if (source == null) {
            ToastUtil.show(this, "图片加载失败");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Photos are shown upright, as the camera recorded them.
        source = ImageCropHelper.rotateImageView(ImageCropHelper.readPictureDegree(imagePath), source);
        if (cropMode != null) {
            cropImageView.setCropMode(cropMode);
        }
        cropImageView.setImageBitmap(source);
    }

    private void initViews() {
        LinearLayout rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.BLACK);

        cropImageView = new CropImageView(this);
        rootView.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(v -> confirmCrop());
        rootView.addView(confirmButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(rootView);
    }

    private void confirmCrop() {
        Bitmap cropped = cropImageView.getCroppedBitmap();
        if (cropped == null) {
            ToastUtil.show(this, "裁剪失败");
            return;
        }
        Bitmap output = scaleToMaxSize(cropped);
        File outputFile = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            output.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "confirmCrop: ");
            ToastUtil.show(this, "裁剪失败");
            return;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Timber.tag(TAG).e(e, "confirmCrop: ");
                }
            }
        }
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(outputFile)));
        finish();
    }

    /**
     * Scales down, keeping the aspect ratio, so that neither side exceeds its maximum (0 = no
     * limit). Smaller images are kept as they are.
     */
    private Bitmap scaleToMaxSize(Bitmap bitmap) {
        float scale = 1f;
        if (outputMaxWidth > 0 && bitmap.getWidth() > outputMaxWidth) {
            scale = Math.min(scale, (float) outputMaxWidth / bitmap.getWidth());
        }
        if (outputMaxHeight > 0 && bitmap.getHeight() > outputMaxHeight) {
            scale = Math.min(scale, (float) outputMaxHeight / bitmap.getHeight());
        }
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
