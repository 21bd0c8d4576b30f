/*
 * Response model for a class's kindergarten attendance on a day, with one DataBean per student
 * holding identity, seat and a clock object. The clock splits EnterOrOuterBean records into
 * separate enter and outer lists, so a student can hold several of each.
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
public class StudentKindergartenAttendanceResponse extends BaseResponse<List<StudentKindergartenAttendanceResponse.DataBean>> {
    @NotProguard
    public static class DataBean {
        /**
         * clock : {"enter":[{"status":1,"type":1,"time":"17-57-43","created_time":"iii","baby_id":"888","status_display":"正常","role":"父亲","clock_id":"567"}],"outer":[{"status":1,"type":2,"time":"17-57-43","created_time":"23424","baby_id":"888","status_display":"正常","role":"父亲","clock_id":"567"}]}
         * baby_id : 8
         * seat : 1230
         */
        
        public int baby_id;
        public String avatar;
        public String name;
        public String seat;
        public ClockBean clock;
        
        @NotProguard
        public static class ClockBean {
            public List<EnterOrOuterBean> enter;
            public List<EnterOrOuterBean> outer;
        }
    }
}
