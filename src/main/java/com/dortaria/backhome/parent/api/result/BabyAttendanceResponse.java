/*
 * Models the reply to ParentApi.getBabyAttendance. It holds two int day counters, a map from date
 * strings to booleans, and the clock records of the requested day, all as public fields with no
 * logic.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;
import java.util.Map;

@NotProguard
public class BabyAttendanceResponse extends BaseResponse<BabyAttendanceResponse.DataBean> {

    /**
     * current_day : [{"status":-1,"status_display":"已签退","time":"2018-10-5","role":"父亲","type":-1,"image_url":"/static/attachment/20180705/f/2018070509553941765.jpg"},{"status":-1,"status_display":"已签退","time":"2018-10-5","role":"父亲","type":-1,"image_url":"/static/attachment/20180705/f/2018070512444195415.jpg"}]
     * days : {"2018-10-05":false}
     * not_day_num : 13
     * normal_day_num : 4
     */

    @NotProguard
    public static class DataBean {
        public int not_day_num;
        public int normal_day_num;
        /**
         * Keyed by date strings in the sample. A Boolean value is null if the server sends null,
         * so unboxing it straight into a boolean throws NullPointerException.
         */
        public Map<String, Boolean> days;
        /**
         * Holds one entry per clock record. The sample shows two entries with the same status, so
         * entries are not one per status.
         */
        public List<CurrentDayBean> current_day;

        @NotProguard
        public static class CurrentDayBean {
            /**
             * status : -1
             * status_display : 已签退
             * time : 2018-10-5
             * role : 父亲
             * type : -1
             * image_url : /static/attachment/20180705/f/2018070509553941765.jpg
             */

            public int status;
            public String status_display;
            public String time;
            public String role;
            public int type;
            /**
             * In the sample this is a server path starting with a slash rather than a full URL, so
             * it must be joined to a host before loading.
             */
            public String image_url;
        }
    }
}
