package com.welvorix.dpsiplib;

/**
 * binder池
 */
public class BinderPool {
    /**
     * 设备组件服务
     */
    public static final String SIP_SERVICE_NAME = "impl_sip";
    /**
     * 应用组件服务
     */
    public static final String ACTIVITY_SERVICE_NAME = "impl_activity";
}
