/*
 * Builds the Glide RequestOptions presets that ImageLoader applies. Each call returns a new
 * options object that caches on disk with DiskCacheStrategy.ALL and sets its own placeholder,
 * error image and priority.
 */
package com.dortaria.backhome.common.imageloader;

import com.dortaria.backhome.R;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GlideImageConfigHolder {

    public static RequestOptions getDefaultRequestOptions() {
        return RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .centerCrop().placeholder(R.mipmap.ic_placeholder).error(R.mipmap.ic_error).priority(Priority.NORMAL);

    }

    public static RequestOptions getCircleRequestOptions() {
        // The circle preset uses one image for both placeholder and error, and loads at HIGH
        // priority, ahead of the NORMAL presets.
        return RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).circleCrop().placeholder(R.mipmap.morentouxiang).error(R.mipmap.morentouxiang).priority(Priority.HIGH);
    }

    /**
     * 圆角矩形图片，需要传递圆角的radius
     */
    public static RequestOptions getRoundRectangleConfig(int radius) {
        // CenterCrop runs first, so the corners are cut from the already cropped image; margin 0
        // and CornerType.ALL round all four corners by radius.
        MultiTransformation multi = new MultiTransformation(new CenterCrop(), new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL));

        return RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .transform(multi).placeholder(R.mipmap.ic_placeholder).error(R.mipmap.ic_error).priority(Priority.NORMAL);
    }

}
