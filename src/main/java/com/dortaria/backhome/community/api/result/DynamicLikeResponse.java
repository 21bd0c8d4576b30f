/*
 * Decodes the reply of the like call, whose payload is a single int total.
 */
package com.dortaria.backhome.community.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class DynamicLikeResponse extends BaseResponse<DynamicLikeResponse.DataBean> {

    @NotProguard
    public static class DataBean {
        public int total;
    }
}
