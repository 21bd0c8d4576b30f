/*
 * Response model for one student's attendance details: counts of absences, late arrivals and
 * leaves, plus a days map keyed twice by strings. The inner map leads to per-clock records, each
 * with its type (arrive or leave), status code, time and display text.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.Map;

/**
 * 学生考勤详情
 *
 */
@NotProguard
public class StudentAttendanceDetailResponse extends BaseResponse<StudentAttendanceDetailResponse.DataBean> {
    @NotProguard
    public static class DataBean {
        public int absNum;
        public int lateNum;
        public int leaveNum;
        public Map<String,Map<String,UpOrDownBean>> days;

        @NotProguard
        public static class UpOrDownBean {
            public int clock_id;
            /** 1上学 2放学 */
            public int type;
            /** 0等待打卡,1正常,2未到,3病假,4事假,5迟到,6早退 */
            public int status;
            public int baby_id;
            public String time;
            public String status_display;
            public String created_time;
        }
    }
}
