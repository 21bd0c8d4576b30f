/*
 * Models the list of a child's relatives from getParentList. Each entry gives name, nickname,
 * avatar, phone, relation code and int user_id.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class BabyParentListResponse extends BaseResponse<List<BabyParentListResponse.DataBean>> {

    @NotProguard
    public static class DataBean {

        /**
         * name : 三哥
         * relation : uncle
         * user_id : 5
         * avatar :
         * nickname : 三哥
         * phone :
         */

        public String name;
        public String relation;
        /**
         * deleteParent takes this value as its userId path value, converted to a String.
         */
        public int user_id;
        public String avatar;
        public String nickname;
        public String phone;
    }
}
