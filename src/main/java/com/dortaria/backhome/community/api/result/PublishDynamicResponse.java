/*
 * Decodes the reply to publishing a post; the payload holds only an int id.
 */
package com.dortaria.backhome.community.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class PublishDynamicResponse extends BaseResponse<PublishDynamicResponse.DataBean> {

    @NotProguard
    public static class DataBean {
        public int id;
    }
}
