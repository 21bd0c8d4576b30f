/*
 * Response model for one kindergarten student's attendance detail. It holds entry and exit counts
 * plus a days map from a day key to lists of EnterOrOuterBean records stored under "enter" and
 * "outer", which the two getters look up.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;
import java.util.Map;

/**
 * 学生考勤详情
 *
 */
@NotProguard
public class StudentKindergartenAttendanceDetailResponse extends BaseResponse<StudentKindergartenAttendanceDetailResponse.DataBean> {
    @NotProguard
    public static class DataBean {
        public int enterNum;
        public int outNum;
        public Map<String,Map<String,List<EnterOrOuterBean>>> days;

        /**
         * Returns null when days is null or has no entry for the given day. Otherwise it returns
         * the "enter" list, which is itself null if that day lacks the key.
         */
        public List<EnterOrOuterBean> getDayEnterSchoolDetail(String time) {
            if (days == null || days.get(time) == null) {
                return null;
            }
            return days.get(time).get("enter");
        }

        public List<EnterOrOuterBean> getDayOutSchoolDetail(String time) {
            if (days == null || days.get(time) == null) {
                return null;
            }
            return days.get(time).get("outer");
        }

    }

}
