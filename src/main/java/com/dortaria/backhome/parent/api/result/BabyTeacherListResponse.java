/*
 * Models the reply of getBabyTeacherList. Each entry gives a teacher's name, nickname, avatar, int
 * user_id, and position as display text in the sample.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class BabyTeacherListResponse extends BaseResponse<List<BabyTeacherListResponse.DataBean>> {

    @NotProguard
    public static class DataBean {

        /**
         * name : 大仙
         * position : 老师
         * user_id : 9
         * avatar :
         * nickname : 大仙
         */



        public String name;
        public String position;
        public int user_id;
        public String avatar;
        public String nickname;

    }
}
