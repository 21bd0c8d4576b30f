/*
 * Response model for join-class application counts, typed on a list of DataBean entries that each
 * pair a class id with that class's count.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

/**
 * 加入班级的通知数
 *
 */
@NotProguard
public class ApplyToJoinClassCountResponse extends BaseResponse<List<ApplyToJoinClassCountResponse.DataBean>> {
    @NotProguard
    public static class DataBean {
        /**
         * class_id : 班级id
         * count : 通知数量
         */
        
        public int class_id;
        public int count;
    }
}
