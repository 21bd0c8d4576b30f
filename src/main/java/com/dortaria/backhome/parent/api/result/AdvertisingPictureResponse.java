/*
 * Wraps the advertising-picture reply of ParentApi; its payload is one object holding two strings,
 * img and url.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class AdvertisingPictureResponse extends BaseResponse<AdvertisingPictureResponse.DataBean> {

    @NotProguard
    public static class DataBean {
        public String url;
        public String img;

    }
}
