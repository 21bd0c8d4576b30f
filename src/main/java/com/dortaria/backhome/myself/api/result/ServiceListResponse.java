/*
 * Response for one page of service entries: DataBean holds the ItemBean list plus current_page and
 * page_size. ServiceFragment shows pic as the cover image, opens url in a web view and dials tel.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class ServiceListResponse extends BaseResponse<ServiceListResponse.DataBean> {


    @NotProguard
    public static class DataBean {
        public List<ItemBean> items;
        public int current_page;
        public int page_size;

        @NotProguard
        public static class ItemBean {
            public String pic;
            public String name;
            public String desc;
            public String url;
            public String tel;
        }
    }
}
