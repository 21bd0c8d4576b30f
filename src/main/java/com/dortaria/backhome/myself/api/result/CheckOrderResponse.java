/*
 * BaseResponse typed to a nested DataBean whose only payload is the integer pay_status.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class CheckOrderResponse extends BaseResponse<CheckOrderResponse.DataBean> {
    @NotProguard
    public static class DataBean {
        public int pay_status;

    }
}
