/*
 * Implemented by host activities; DynamicFragment calls it whenever a load finishes or fails.
 */
package com.dortaria.backhome.community.fragment;

/**
 * 供动态相关的页面实现, 以检测是否加载完成
 */

public interface LoadCompletedListener {

    void onLoadCompleted(boolean fromPullRefresh);
}
