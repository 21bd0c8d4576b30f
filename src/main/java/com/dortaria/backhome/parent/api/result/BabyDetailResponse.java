/*
 * Models the detail reply for one child from ParentApi.getBabyDetail. It carries identity fields,
 * the linked class and school as nested objects, the creator, and the caller's relation and
 * permissions, all as plain public fields.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class BabyDetailResponse extends BaseResponse<BabyDetailResponse.DataBean> {

    /**
     * name : 半
     * class_info : {"class_id":2,"name":"2"}
     * avatar : /static/avatar/2/6f1622d324118e21c712961b61cd288c.png
     * birthday : 2018-08-24
     * nickname : 二
     * school : {"school_id":53,"name":"一","type":1}
     * is_self_created : true
     * created_user_id : 4
     * permissions : written
     * baby_id : 1
     * room_num : 1111
     * relation : father
     * seat : 0
     * gender : 1
     */

    @NotProguard
    public static class DataBean {
        public String name;
        /**
         * A reference field the parser does not set stays null, so check class_info and school
         * before reading their fields.
         */
        public ClassInfoBean class_info;
        public String avatar;
        public String birthday;
        public String nickname;
        public SchoolBean school;
        public boolean is_self_created;
        public int created_user_id;
        public String permissions;
        /**
         * An int here, while ParentApi takes the child id as a String path value, so
         * String.valueOf is needed before calling it.
         */
        public int baby_id;
        public int room_num;
        public String relation;
        public String seat;
        public int gender;
        public String valid_time;// 2018-09-10 18:06:04

        @NotProguard
        public static class ClassInfoBean {
            /**
             * class_id : 2
             * name : 2
             */

            public int class_id;
            public String name;
        }

        @NotProguard
        public static class SchoolBean {
            /**
             * school_id : 53
             * name : 一
             * type : 1
             */

            public int school_id;
            public String name;
            public int type;
        }
    }
}
