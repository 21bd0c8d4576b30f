/*
 * Holds the status bar height and screen width that VideoActivity reads from JSON.
 */
package com.dortaria.backhome.video;

import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class VideoParamBean extends com.welvorix.dpsiplib.bean.VideoParamBean {
    public int statusBarHeight = 0;//通知栏高度
    public int screenWidth = 0;//屏幕宽度
}
