/*
 * Holds a class's student attendance time settings as three strings: the arrival time, the
 * dismissal time and absenteeismTime, which the sample shows as a number and a time separated by a
 * comma.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

/**
 * 学生考勤时间设置
 */
@NotProguard
public class ClassAttendanceConfigResponse extends BaseResponse<ClassAttendanceConfigResponse.DataBean> {
    @NotProguard
    public static class DataBean {
        /**
         * gotoTime : 08:00
         * letOutTime : 19:00
         * absenteeismTime : 10,13:00
         */
        
        public String gotoTime;
        public String letOutTime;
        public String absenteeismTime;
    }
}
