/*
 * Sets the spacing of a support-library TabLayout by reading its private tab strip through
 * reflection and giving every tab new layout params. If the field or its value cannot be read, the
 * method returns with no change. Each tab gets zero padding, an equal share of the width through
 * weight 1, and left and right margins converted from dp to pixels.
 */
package com.dortaria.backhome.teacher.util;

import android.content.res.Resources;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class TabLayoutHelper {

    /**
     * 通过反射设置TabLayout左右的padding 和 tab的左右margin</p>
     *
     * @param marginStart left格式转为dp
     * @param marginEnd   right 转为dp
     */
    public static void setTabSpacing(TabLayout layout, int marginStart, int marginEnd) {
        Class tabLayout = layout.getClass();
        Field tabStrip = null;
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so
            // for a TabLayout subclass this lookup fails and the method returns.
            tabStrip = tabLayout.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (tabStrip == null) return;
        tabStrip.setAccessible(true);
        LinearLayout tabStripLayout = null;
        try {
            tabStripLayout = (LinearLayout) tabStrip.get(layout);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (tabStripLayout == null) return;
        // Uses the system display metrics. For example, 8 dp at density 2.0 gives 16 px, with
        // fractions truncated by the int cast.
        int dpMarginStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginStart, Resources.getSystem().getDisplayMetrics());
        int dpMarginEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginEnd, Resources.getSystem().getDisplayMetrics());

        int childCount = tabStripLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tabView = tabStripLayout.getChildAt(i);
            //内边距
            tabView.setPadding(0, 0, 0, 0);
            //外边距
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = dpMarginStart;
            params.rightMargin = dpMarginEnd;
            tabView.setLayoutParams(params);

            tabView.invalidate();
        }

    }
}
