/*
 * Response for one page of trading entries: DataBean carries page_size, current_page and an
 * ItemBean list, and every item field, p_id and price included, is a string, unlike the int p_id
 * of FunctionItem.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class TradingListResponse extends BaseResponse<TradingListResponse.DataBean> {

    @NotProguard
    public static class DataBean {
        public int page_size;
        public int current_page;

        public List<ItemBean> items;

        @NotProguard
        public static class ItemBean {
            public String p_id;
            public String title;
            public String price;
            public String create_time;
            public String type;

        }

    }
}
