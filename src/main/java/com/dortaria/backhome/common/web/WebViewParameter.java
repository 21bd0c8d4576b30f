package com.dortaria.backhome.common.web;

import java.io.Serializable;

/**
 * {@link WebViewActivity} 参数
 */
public class WebViewParameter implements Serializable {

    /**
     * 页面连接
     */
    public String url;

    /**
     * 是否支持刷新
     */
    public boolean reloadable;

    /**
     * 界面是否显示网页的标题
     */
    public boolean showWebPageTitle;

    /**
     * 自定义标题，只有当 showWebPageTitle 为false时有效
     */
    public String customTitle;

    /**
     * 是否显示进度
     */
    public boolean showProgress;

    /**
     * 浏览器历史是否支持后退与前进
     */
    public boolean canHistoryGoBackOrForward;

}
