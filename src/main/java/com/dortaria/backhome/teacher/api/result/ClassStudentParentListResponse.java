/*
 * Response model listing a student's parents, typed on a list with one DataBean per parent holding
 * avatar, name, nickname, relation to the student, user id and phone number.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

/**
 * 学生家长
 *
 */
@NotProguard
public class ClassStudentParentListResponse extends BaseResponse<List<ClassStudentParentListResponse.DataBean>> {
    @NotProguard
    public static class DataBean {
        /**
         * relation : 父亲
         * user_id : 3
         */
        
        public String avatar;
        public String name;
        public String relation;
        public int user_id;
        public String nickname;
        /** 手机 */
        public String phone;
    }
}
