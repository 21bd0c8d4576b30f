/*
 * Decodes one page of posts for the refresh and topic calls: paging counters, a time string from
 * the server, and the page's items.
 */
package com.dortaria.backhome.community.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class DynamicListResponse extends BaseResponse<DynamicListResponse.DataBean>{

    @NotProguard
    public static class DataBean {
        public int current_page;
        public int total;
        public int page_size;
        public String time;
        public List<DynamicItemBean> item;
    }
}
