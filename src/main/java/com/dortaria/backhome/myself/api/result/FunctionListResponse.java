/*
 * Response for one page of FunctionItem entries, holding the item list with the current page
 * number and page size the server reported.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class FunctionListResponse extends BaseResponse<FunctionListResponse.DataBean> {



    @NotProguard
    public static class DataBean {
        public int current_page;
        public int page_size;

        public List<FunctionItem> items;
    }
}
