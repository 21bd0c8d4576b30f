/*
 * Response model for a paged feed of student activity. The total, current_page and page_size
 * fields describe the page, and each item holds a class id, user id, teacher name, work id,
 * subject, content, creation and completion timestamps, and image strings.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

/**
 * 学生动态
 *
 */
@NotProguard
public class StudentDynamicResponse extends BaseResponse<StudentDynamicResponse.DataBean> {
    @NotProguard
    public static class DataBean {
        /**
         * total : 9
         * current_page : 1
         * page_size : 10
         */

        public int total;
        public int current_page;
        /**
         * With the sample values, total 9 and page_size 10 fit on one page, so current_page 1 is
         * also the last page.
         */
        public int page_size;
        public List<ItemBean> items;

        @NotProguard
        public static class ItemBean {
            /**
             * class_id : 60
             * user_id : 6
             * work_id : 9
             * subject : eng
             * content : adsf sadg
             * created_time : 2017-07-14T20:37+08:00
             * completed_time : 2017-07-14T20:37+08:00
             */
            
            public int class_id;
            public int user_id;
            public String teacher_name;
            public int work_id;
            public String subject;
            public String content;
            public String created_time;
            public String completed_time;
            public List<String> images;
        }
    }
}
