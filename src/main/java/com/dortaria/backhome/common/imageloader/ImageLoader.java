/*
 * Static helpers over Glide load images into an ImageView or a Target, clear caches, and pause or
 * resume requests. The loadImageByDefault overloads pick the Glide.with overload from the host's
 * runtime type, so the request follows that host's lifecycle, and they apply no options. The
 * loadImage family binds to the ImageView's context and applies a RequestOptions preset from
 * GlideImageConfigHolder or from the caller. Every String overload except loadImageWithTarget
 * turns a null URL into an empty string before loading.
 */
package com.dortaria.backhome.common.imageloader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class ImageLoader {

    /**
     * Private constructor: only the static methods are used.
     */
    private ImageLoader() {
    }

    public static void loadImageByDefault(@NonNull Object host, @NonNull ImageView imageView, String url) {
        if (url == null) url = "";

        // Order matters here. FragmentActivity is tested before Activity, and both activities come
        // before Context, because a FragmentActivity is also an Activity and every activity is a
        // Context. Testing Context first would send every activity to Glide.with(Context).
        if (host instanceof View) {
            Glide.with((View) host).load(url).into(imageView);
        } else if (host instanceof FragmentActivity) {
            Glide.with((FragmentActivity) host).load(url).into(imageView);
        } else if (host instanceof Activity) {
            Glide.with((Activity) host).load(url).into(imageView);
        } else if (host instanceof Fragment) {
            Glide.with((Fragment) host).load(url).into(imageView);
        } else if (host instanceof android.support.v4.app.Fragment) {
            Glide.with((android.support.v4.app.Fragment) host).load(url).into(imageView);
        } else if (host instanceof Context) {
            Glide.with((Context) host).load(url).into(imageView);
        } else {
            // Any host that is not a View, activity, fragment or Context, such as a String, fails
            // here.
            throw new IllegalArgumentException("host type not supported");
        }
    }

    /**
     * Same host dispatch as above; the Uri is passed to Glide as given.
     */
    public static void loadImageByDefault(@NonNull Object host, @NonNull ImageView imageView, Uri uri) {
        if (host instanceof View) {
            Glide.with((View) host).load(uri).into(imageView);
        } else if (host instanceof FragmentActivity) {
            Glide.with((FragmentActivity) host).load(uri).into(imageView);
        } else if (host instanceof Activity) {
            Glide.with((Activity) host).load(uri).into(imageView);
        } else if (host instanceof Fragment) {
            Glide.with((Fragment) host).load(uri).into(imageView);
        } else if (host instanceof android.support.v4.app.Fragment) {
            Glide.with((android.support.v4.app.Fragment) host).load(uri).into(imageView);
        } else if (host instanceof Context) {
            Glide.with((Context) host).load(uri).into(imageView);
        } else {
            throw new IllegalArgumentException("host type not supported");
        }
    }


    /**
     * Same host dispatch, loading a drawable resource id.
     */
    public static void loadImageByDefault(@NonNull Object host, @NonNull ImageView imageView, @DrawableRes int drawableResId) {
        if (host instanceof View) {
            Glide.with((View) host).load(drawableResId).into(imageView);
        } else if (host instanceof FragmentActivity) {
            Glide.with((FragmentActivity) host).load(drawableResId).into(imageView);
        } else if (host instanceof Activity) {
            Glide.with((Activity) host).load(drawableResId).into(imageView);
        } else if (host instanceof Fragment) {
            Glide.with((Fragment) host).load(drawableResId).into(imageView);
        } else if (host instanceof android.support.v4.app.Fragment) {
            Glide.with((android.support.v4.app.Fragment) host).load(drawableResId).into(imageView);
        } else if (host instanceof Context) {
            Glide.with((Context) host).load(drawableResId).into(imageView);
        } else {
            throw new IllegalArgumentException("host type not supported");
        }
    }

    public static void loadImage(@NonNull ImageView imageView, @DrawableRes int resId, RequestOptions options) {
        // Binding to the view's context instead of a host ties the request to whatever Glide.with
        // resolves from that context.
        Glide.with(imageView.getContext()).load(resId).apply(options).into(imageView);
    }

    public static void loadImage(@NonNull ImageView imageView, Uri uri, RequestOptions options) {
        Glide.with(imageView.getContext()).load(uri)
                .apply(options)
                .into(imageView);
    }

    public static void loadImage(@NonNull ImageView imageView, String resUrl) {
        // The default preset is a center crop with the shared placeholder and error images.
        loadImage(imageView, resUrl, GlideImageConfigHolder.getDefaultRequestOptions());
    }

    public static void loadImageCircle(@NonNull ImageView imageView, String resUrl) {
        loadImage(imageView, resUrl, GlideImageConfigHolder.getCircleRequestOptions());
    }

    /**
     * radius goes to RoundedCornersTransformation; see getRoundRectangleConfig.
     */
    public static void loadImageRoundRect(@NonNull ImageView imageView, String resUrl, int radius) {
        loadImage(imageView, resUrl, GlideImageConfigHolder.getRoundRectangleConfig(radius));
    }

    /**
     * 按给定的RequestOptions加载图片
     */
    public static void loadImage(@NonNull ImageView imageView, String resUrl, RequestOptions requestOptions) {
        if (resUrl == null) {
            resUrl = "";
        }
        Glide.with(imageView.getContext()).load(resUrl).apply(requestOptions).into(imageView);
    }


    /**
     * 按给定的RequestOptions加载图片，并设置请求监听
     */
    public static void loadImage(@NonNull ImageView imageView, String resUrl, RequestOptions requestOptions, RequestListener<Drawable> requestListener) {
        if (resUrl == null) {
            resUrl = "";
        }
        // The listener sees load success or failure before the drawable is set on the view, and
        // its return value decides whether Glide still sets it.
        Glide.with(imageView.getContext())
                .load(resUrl)
                .apply(requestOptions)
                .listener(requestListener).into(imageView);
    }

    /**
     * 不需要占位图和错误图的图片
     */
    public static void loadImageWithTarget(Context context, String resUrl, Target<Drawable> target) {
        // Loads without a placeholder or error image and without the null-to-empty step, so resUrl
        // goes to Glide as given and the target receives the drawable.
        Glide.with(context)
                .load(resUrl)
                .into(target);
    }

    /**
     * 清除磁盘缓存
     */
    public static void clearDiskCache(Context context) {
        // Glide's clearDiskCache does disk work and must run off the main thread.
        Glide.get(context).clearDiskCache();
    }

    /**
     * 清除内存缓存
     */
    public static void clearMemoryCache(Context context) {
        // Glide's clearMemory must run on the main thread, unlike clearDiskCache.
        Glide.get(context).clearMemory();
    }

    /**
     * 恢复请求
     */
    public static void resumeRequest(Context context, boolean includeAppGlideModule) {
        // When true, the recursive call also resumes requests of child RequestManagers, such as
        // those of nested fragments; when false, only the manager for this context is affected.
        if (includeAppGlideModule) {
            Glide.with(context).resumeRequestsRecursive();
        } else {
            Glide.with(context).resumeRequests();
        }
    }

    /**
     * 暂停请求
     */
    public static void pauseRequest(Context context, boolean includeAppGlideModule) {
        // Mirror of resumeRequest; pause and resume calls should pass the same flag so that the
        // same managers are resumed.
        if (includeAppGlideModule) {
            Glide.with(context).pauseRequestsRecursive();
        } else {
            Glide.with(context).pauseRequests();
        }
    }

}
