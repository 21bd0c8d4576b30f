package com.dortaria.lib.base.util;

import android.support.v7.widget.RecyclerView;

/**
 * 描述：RecyclerView 配置工具
 */
public class RecyclerViewUtil {

    private RecyclerViewUtil() {
    }

    /**
     * Sets up a RecyclerView nested inside a list row (e.g. an image strip): it does not take part
     * in the outer list's nested scrolling and does not take focus, so binding it does not make
     * the outer list jump to it.
     */
    public static void configure(RecyclerView recyclerView) {
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);
    }
}
