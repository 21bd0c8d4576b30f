/*
 * Response model for a class's attendance on one day, with one DataBean per student holding
 * identity, seat and a single clock record. StudentAttendanceFragment treats a null clock as not
 * yet clocked and otherwise colours the row by the clock's status code.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

/**
 * 学生考勤信息
 *
 */
@NotProguard
public class StudentAttendanceResponse extends BaseResponse<List<StudentAttendanceResponse.DataBean>> {
    @NotProguard
    public static class DataBean {
        public int baby_id;
        public String avatar;
        public String name;
        public String seat;
        public ClockBean clock;

        @NotProguard
        public static class ClockBean {
            public int clock_id;
            /** 1上学 2放学 */
            public int type;
            /** 0等待打卡,1正常,2未到,3病假,4事假,5迟到,6早退 */
            public int status;
            public String status_display;
            public String time;
            public int baby_id;
        }
    }
}
