/*
 * Typed response for the bulletin list. BaseResponse wraps a DataBean, which holds the total
 * count, the current page, the page size and the NoticeBean items.
 */
package com.dortaria.backhome.notice.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class NoticeListResponse extends BaseResponse<NoticeListResponse.DataBean> {


    @NotProguard
    public static class DataBean {

        public int total;
        public int page;
        public int page_size;
        public List<NoticeBean> items;

    }
}
