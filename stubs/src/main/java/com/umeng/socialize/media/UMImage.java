// Stand-in for UMeng Share (com.umeng.socialize): an image to share, from a path/URL, a drawable resource or a Bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    public enum CompressStyle {
        SCALE, QUALITY
    }

    public CompressStyle compressStyle = CompressStyle.SCALE;

    private final Context context;
    private final String path;
    private final int resId;
    private final Bitmap bitmap;

    public UMImage(Context context, String path) {
        this(context, path, 0, null);
    }

    public UMImage(Context context, int resId) {
        this(context, null, resId, null);
    }

    public UMImage(Context context, Bitmap bitmap) {
        this(context, null, 0, bitmap);
    }

    private UMImage(Context context, String path, int resId, Bitmap bitmap) {
        this.context = context;
        this.path = path;
        this.resId = resId;
        this.bitmap = bitmap;
    }
}
