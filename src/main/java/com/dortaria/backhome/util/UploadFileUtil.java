/*
 * Builds multipart upload requests for pictures and prepares local pictures before they are
 * uploaded. Both upload methods send the file as a form part named "file" plus a "dir" text field,
 * add the token from GlobalTokenHolder, and return the Observable from UploadApiService without
 * subscribing to it. compressImage and getSmallBitmap decode a picture with down-sampling aimed at
 * 1024 by 1024. compressImage also turns the picture upright and writes a JPEG copy into the
 * folder chosen by getDiskCacheDir.
 */
package com.dortaria.backhome.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.api.UploadApiService;
import com.dortaria.backhome.common.network.api.result.UploadResponse;
import com.dortaria.lib.base.util.PictureUtil;
import com.dortaria.lib.base.util.SDCardUtil;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import timber.log.Timber;

/**
 * 上传文件/图片
 */

public class UploadFileUtil {

    private static final String TAG = "UploadFileUtil";

    /**
     * 上传图片
     */
    public static Observable<UploadResponse> uploadAvatar(String filePath){
        File file = new File(filePath);
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The part keeps the file's own name, and the dir field sent with it holds "avatar".
        MultipartBody.Part imgPart = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        RequestBody dir = RequestBody.create(null, "avatar");
        Map<String, RequestBody> bodyMap = new HashMap<>(1);
        bodyMap.put("dir", dir);
        return RetrofitManager.getInstance().get(UploadApiService.class).uploadAvatar(GlobalTokenHolder.getToken(), imgPart, bodyMap);
    }

    public static Observable<UploadResponse> uploadImage(String filePath){
        File file = new File(filePath);
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The upload is named "image_" plus the current millis plus "_" plus the original name, so
        // "a.jpg" becomes "image_<millis>_a.jpg" and repeated uploads of one file get distinct
        // names; dir holds "images".
        MultipartBody.Part imgPart = MultipartBody.Part.createFormData("file", "image_" + System.currentTimeMillis() + "_" + file.getName(), requestBody);
        RequestBody dir = RequestBody.create(null, "images");
        Map<String, RequestBody> bodyMap = new HashMap<>(1);
        bodyMap.put("dir", dir);
        // Goes through the same service method as uploadAvatar; only the part name and the dir
        // value differ.
        return RetrofitManager.getInstance().get(UploadApiService.class).uploadAvatar(GlobalTokenHolder.getToken(), imgPart, bodyMap);
    }

    /**
     * 缩小图片并按拍摄角度旋转后，以JPEG压缩保存到缓存目录
     */
    public static File compressImage(String filePath, int quality){
        File file = new File(filePath);
        File cacheDir = getDiskCacheDir();
        // Output is "bak_" plus the source name inside the cache folder, so "photo.jpg" becomes
        // "<cache>/bak_photo.jpg"; a later call for the same name replaces it.
        File destinationFile = new File(cacheDir, "bak_" + file.getName());
        // Decoding with down-sampling keeps large camera photos from loading at full size;
        // PictureUtil receives the 1024 targets.
        Bitmap bitmap = PictureUtil.decodeSampledBitmap(filePath, 1024, 1024);
        int degree = ImageCropHelper.readPictureDegree(filePath);
        // Rotates by the angle read from the file so a sideways photo is saved upright; at 0 the
        // decoded bitmap is used unchanged.
        if (degree != 0) {
            bitmap = ImageCropHelper.rotateImageView(degree, bitmap);
        }
        FileOutputStream fileOutputStream = null;
        try {
            if (!destinationFile.exists()) {
                //创建父级目录
                destinationFile.getParentFile().mkdirs();
                //创建文件
                destinationFile.createNewFile();
            } else {
                // An old copy is deleted, and the FileOutputStream below creates the file again.
                destinationFile.delete();
            }
            fileOutputStream = new FileOutputStream(destinationFile);
            // quality is the JPEG quality on the 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            fileOutputStream.flush();
            // The file is returned only after the flush; finally still closes the stream before
            // the caller receives it.
            return destinationFile;
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "compressImage: ");
        }finally {
            if (fileOutputStream != null){
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception is caught, for example when decoding yielded no bitmap
        // and compress throws; callers must handle null.
        return null;
    }

    public static Bitmap getSmallBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass measures the image without allocating pixels, filling only the width and
        // height in options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // The sample size comes from the measured size and the 1024 targets, and the second decode
        // then loads the pixels at that reduced scale.
        options.inSampleSize = PictureUtil.calculateInSampleSize(options, 1024, 1024);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    static File getDiskCacheDir(){
        // Uses the external cache when the SD card is available, otherwise the app's internal
        // cache.
        return SDCardUtil.isSDCardAvailable() ? ContextHolder.getContext().getExternalCacheDir() : ContextHolder.getContext().getCacheDir();
    }
}
