/*
 * Response whose DataBean holds an order_id and two payment payloads: pay_alipay as a single
 * string and pay_wechat as a ParameterBean of six string fields.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class PlaceOrderResponse extends BaseResponse<PlaceOrderResponse.DataBean> {

    @NotProguard
    public static class DataBean {

        public String order_id;
        public String pay_alipay;
        public ParameterBean pay_wechat;

        @NotProguard
        public static class ParameterBean {
            public String noncestr;
            public String package_value;
            public String partnerid;
            public String prepayid;
            public String sign;

            /**
             * Kept as a string like the other ParameterBean fields, not a number.
             */
            public String timestamp;
        }
    }
}
