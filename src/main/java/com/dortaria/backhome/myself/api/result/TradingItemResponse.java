/*
 * Response whose DataBean holds a type string and a single DetailBean under items, not a list;
 * every detail field, including price and create_time, is kept as a string.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class TradingItemResponse extends BaseResponse<TradingItemResponse.DataBean> {

    @NotProguard
    public static class DataBean {
        public String type;
        public DetailBean items;

        @NotProguard
        public static class DetailBean {
            public String order_id;
            public String create_time;
            public String pay_type;
            public String price;
            public String baby_name;
            public String shop_desc;
        }
    }
}
