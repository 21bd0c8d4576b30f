package com.dortaria.backhome.adv.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

/**
 * 闪屏广告
 */
@NotProguard
public class AdvResponse extends BaseResponse<AdvResponse.DataBean> {

    @NotProguard
    public static class DataBean {
        /**
         * 广告图片地址
         */
        public String img_url;
        /**
         * 点击广告打开的网页地址
         */
        public String url;
    }
}
