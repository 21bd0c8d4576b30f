/*
 * Response model for one student's details within a class: avatar, names, id, gender code, seat,
 * room number and card number. The student's class positions come both as codes in a list, such as
 * ["monitor"], and as display text.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class ClassStudentDetailResponse extends BaseResponse<ClassStudentDetailResponse.DataBean> {
    @NotProguard
    public static class DataBean {
        /**
         * student_id : 8
         * gender : 0
         * seat : 1230
         * room_num : d2c
         * cardNumber : null
         * position : ["monitor"]
         * position_display : 班长
         */
        
        public String avatar;
        public String name;
        public String nickname;
        public int student_id;
        public int gender;
        public String seat;
        public String room_num;
        public String cardNumber;
        public String position_display;
        public List<String> position;
    }
}
