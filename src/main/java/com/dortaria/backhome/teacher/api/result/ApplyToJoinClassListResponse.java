/*
 * Response model for join-class applications, typed on a list of DataBean entries. Each entry
 * holds an application id, a review status code, a free-text desc and a nested StudentBean with
 * the applying student's avatar, name and id.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

/**
 * 申请列表
 *
 */
@NotProguard
public class ApplyToJoinClassListResponse extends BaseResponse<List<ApplyToJoinClassListResponse.DataBean>> {
    @NotProguard
    public static class DataBean {
        /**
         * apply_id : 通知id
         * status : 状态 , 0:无, 1:审核中, 2:已通过, 3: 已拒绝
         */
        
        public int apply_id;
        public int status;
        public String desc;
        public StudentBean student;

        @NotProguard
        public static class StudentBean {
            public String avatar;
            public String name;
            public int student_id;
        }
    }
}
