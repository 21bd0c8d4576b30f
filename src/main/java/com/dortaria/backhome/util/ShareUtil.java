/*
 * Wraps the Umeng share SDK so a screen can share text, a web link or an image to a social
 * platform with one call. Each share method first asks isAppInstall whether the target client is
 * present (or, for SINA, authorized). It then stores the calling Activity in a static weak
 * reference and starts a ShareAction that reports to the shared umShareListener. Both listeners
 * read that reference to show a loading dialog on start, then dismiss it and show a toast when the
 * share or authorization ends. canClick is a separate one-second tap throttle that keeps its own
 * static state.
 */
package com.dortaria.backhome.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.annotations.NotProguard;
import com.dortaria.lib.base.util.ToastUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.ref.WeakReference;
import java.util.Map;

@NotProguard
public class ShareUtil {

    /**
     * Minimum gap in milliseconds between two canClick calls for the later one to return true.
     */
    private static final long TIME = 1000;
    /**
     * Time of the previous canClick call; starting at 0 lets the first call pass, since the
     * current time is far above TIME.
     */
    private static long lastTime = 0;
    /**
     * The Activity that most recently started a share, held weakly so a pending SDK callback does
     * not keep a closed screen in memory; set before every share() and read by both listeners.
     */
    private static WeakReference<Activity> activityRef;

    /**
     * Callback handed to every ShareAction in this class; each end state (result, error, cancel)
     * dismisses the loading dialog opened in onStart and then shows a toast.
     */
    public static UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            // Null until the first setActivityContext call, so a start callback that comes before
            // any share here skips the dialog.
            if (activityRef != null)
                LoadDialog.show(activityRef.get());
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            LoadDialog.dismiss();
            ToastUtil.show(ContextHolder.getContext(), "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            LoadDialog.dismiss();
            // The error toast appends the throwable's message to the fixed prefix, so the user
            // sees the SDK's own reason.
            ToastUtil.show(ContextHolder.getContext(), "分享错误:" + throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            LoadDialog.dismiss();
            ToastUtil.show(ContextHolder.getContext(), "分享取消");
        }
    };

    /**
     * Passed to doOauthVerify in isAppInstall when SINA has no client; it behaves like
     * umShareListener but also toasts when authorization begins.
     */
    public static UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            if (activityRef != null)
                LoadDialog.show(activityRef.get());
            ToastUtil.show(ContextHolder.getContext(), "授权开始");
        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            LoadDialog.dismiss();
            ToastUtil.show(ContextHolder.getContext(), "授权成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            LoadDialog.dismiss();
            ToastUtil.show(ContextHolder.getContext(), "授权错误");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            LoadDialog.dismiss();
            ToastUtil.show(ContextHolder.getContext(), "授权取消");
        }
    };

    /**
     * 分享文字
     */
    public static void shareText(@NonNull Activity activity, @NonNull SHARE_MEDIA shareMedia, @NonNull String msg){
        // Returns before any state changes when the client is missing; isAppInstall has already
        // shown a toast or started SINA authorization.
        if (!isAppInstall(activity, shareMedia)){
            return;
        }

        // Must run before share() so that onStart finds this Activity to show the loading dialog
        // over.
        setActivityContext(activity);

        new ShareAction(activity)
                .withText(msg)
                .setPlatform(shareMedia)
                .setCallback(umShareListener)
                .share();
    }

    /**
     * 分享链接
     */
    public static void shareLink(@NonNull Activity activity, @NonNull SHARE_MEDIA shareMedia, String url, String title, String description, String imgUrl){
        if (!isAppInstall(activity, shareMedia)){
            return;
        }

        setActivityContext(activity);

        // 缩略图
        UMImage umImage = new UMImage(activity, imgUrl);
        // The thumbnail is loaded from imgUrl; SCALE selects the SDK's scaling style for
        // compressing it before it is attached to the web card.
        umImage.compressStyle = UMImage.CompressStyle.SCALE;
        //链接
        UMWeb web = new UMWeb(url);
        web.setTitle(title); // 标题
        web.setThumb(umImage); // 缩略图
        web.setDescription(description); // 描述

        // Shares a web card: the platform shows the title, description and thumbnail, and opening
        // the card leads to url.
        new ShareAction(activity)
                .withMedia(web)
                .setPlatform(shareMedia)
                .setCallback(umShareListener)
                .share();
    }

    /**
     * 分享链接-本地
     */
    public static void shareLinkLocal(@NonNull Activity activity, @NonNull SHARE_MEDIA shareMedia, String url, String title, String description, int imgResId){
        // Same flow as shareLink, except that the thumbnail comes from a local resource id instead
        // of a network address.
        if (!isAppInstall(activity, shareMedia)){
            return;
        }

        setActivityContext(activity);
        // 缩略图
        UMImage umImage = new UMImage(activity, imgResId);
        umImage.compressStyle = UMImage.CompressStyle.SCALE;
        // 链接
        UMWeb web = new UMWeb(url);
        web.setTitle(title); // 标题
        web.setThumb(umImage); // 缩略图
        web.setDescription(description); // 描述

        new ShareAction(activity)
                .withMedia(web)
                .setPlatform(shareMedia)
                .setCallback(umShareListener)
                .share();
    }

    /**
     * 分享图片-本地
     */
    public static void sharePictureLocal(@NonNull Activity activity, @NonNull SHARE_MEDIA shareMedia, @DrawableRes int imgResId){
        if (!isAppInstall(activity, shareMedia)){
            return;
        }
        setActivityContext(activity);
        // The drawable itself is the shared content, with no link or text.
        UMImage umImage = new UMImage(activity, imgResId);

        new ShareAction(activity)
                .withMedia(umImage)
                .setPlatform(shareMedia)
                .setCallback(umShareListener)
                .share();
    }

    /**
     * 分享图片
     */
    public static void sharePicture(@NonNull Activity activity, @NonNull SHARE_MEDIA shareMedia, @NonNull String filePath){
        if (!isAppInstall(activity, shareMedia)){
            return;
        }
        setActivityContext(activity);
        // The image is read from the given file path on disk.
        UMImage umImage = new UMImage(activity, filePath);

        new ShareAction(activity)
                .withMedia(umImage)
                .setPlatform(shareMedia)
                .setCallback(umShareListener)
                .share();
    }

    /**
     * 分享图片
     */
    public static void sharePictureBitmap(@NonNull Activity activity, @NonNull SHARE_MEDIA shareMedia, @NonNull Bitmap bitmap){
        if (!isAppInstall(activity, shareMedia)){
            return;
        }

        setActivityContext(activity);
        // The in-memory Bitmap is wrapped directly, so nothing needs to be written to disk before
        // sharing.
        UMImage umImage = new UMImage(activity, bitmap);

        new ShareAction(activity)
                .withMedia(umImage)
                .setPlatform(shareMedia)
                .setCallback(umShareListener)
                .share();
    }

    /**
     * 检查应用是否安装
     */
    public static boolean isAppInstall(@NonNull Context context, @NonNull SHARE_MEDIA shareMedia){
        // Returns whether sharing can go ahead; besides an installed client, this also counts as
        // true when SINA is missing but already authorized.
        UMShareAPI api = UMShareAPI.get(context);
        // Precondition: context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity)context;
        boolean isInstall;
        // QZONE is checked against the QQ client, since there is no separate check for QZONE here.
        if (shareMedia == SHARE_MEDIA.QZONE) {
            isInstall = api.isInstall(activity, SHARE_MEDIA.QQ);
        } else {
            isInstall = api.isInstall(activity, shareMedia);
        }
        // With no client, SINA either starts OAuth through umAuthListener and returns false, so
        // the caller stops and the user can share again once authorized, or returns true when
        // already authorized. Every other platform gets a toast made of the prefix plus the enum's
        // toString.
        if (!isInstall){
            if (shareMedia == SHARE_MEDIA.SINA){
                if (!api.isAuthorize(activity, shareMedia)){
                    api.doOauthVerify((Activity)context, shareMedia, umAuthListener);
                }else {
                    return true;
                }
            }else {
                ToastUtil.show(context, "未安装" + shareMedia.toString());
            }
        }
        return isInstall;
    }

    /**
     * 防止重复点击
     */
    public static boolean canClick(){
        boolean can = false;
        long current = System.currentTimeMillis();
        long diff = current - lastTime;
        if (diff >= TIME){
            can = true;
        }
        lastTime = current;
        return can;
    }

    /**
     * 保存当前activity的上下文
     */
    public static void setActivityContext(@NonNull Activity activity){
        // Clears the old reference before replacing it, so a listener can only reach the Activity
        // from the newest share.
        if (activityRef != null){
            activityRef.clear();
        }
        activityRef = new WeakReference<Activity>(activity);
    }

}
