package com.dortaria.lib.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

/**
 * 描述：屏幕尺寸工具
 */
public class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * Screen width in pixels (current orientation).
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Status bar height in pixels, from the system dimension; if the system has none, the top of
     * the window's visible frame.
     */
    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }
}
