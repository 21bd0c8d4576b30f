/*
 * Decodes a user's home page: the profile as a UserBean and one page of posts. Its post items are
 * lighter than DynamicItemBean, with no like, comment or author fields, and unlike DynamicItemBean
 * they are not Parcelable.
 */
package com.dortaria.backhome.community.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class PersonalDynamicResponse extends BaseResponse<PersonalDynamicResponse.DataBean> {

    @NotProguard
    public static class DataBean {

        public UserBean userInfo;
        public PostBean posts;

        @NotProguard
        public static class PostBean {
            public int total;
            public int current_page;
            public int page_size;
            public List<ItemBean> items;

            @NotProguard
            public static class ItemBean {
                public int post_id;
                public int topic_id;
                public String created_time;
                public String content;
                public TopicBean topic;
                public List<String> image;
                
            }
        }
    }
}
