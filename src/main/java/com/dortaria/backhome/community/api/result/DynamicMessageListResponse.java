/*
 * Decodes one page of notices for both notice calls. Each item points at a post by post_id with
 * one image string, and carries the user who triggered it; is_read and trigger_type arrive as
 * plain ints. The list is named items here but item in DynamicListResponse.
 */
package com.dortaria.backhome.community.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class DynamicMessageListResponse extends BaseResponse<DynamicMessageListResponse.DataBean> {

    @NotProguard
    public static class DataBean {
        public int total;
        public int current_page;
        public int page_size;
        public String time;
        public List<ItemBean> items;

        @NotProguard
        public static class ItemBean {
            public int is_read;
            public int notice_id;
            public int post_id;
            public int trigger_type;
            public String content;
            public String created_time;
            public String post_image;
            public UserBean trigger_user;

        }
    }
}
