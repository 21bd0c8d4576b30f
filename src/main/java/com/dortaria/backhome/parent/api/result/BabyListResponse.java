/*
 * Models the reply of getBabyList as a list of children, each with name, nickname, avatar and the
 * int baby_id that the per-child ParentApi calls take as a String path value.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class BabyListResponse extends BaseResponse<List<BabyListResponse.DataBean>> {

    @NotProguard
    public static class DataBean {

        /**
         * name : 半
         * baby_id : 1
         * avatar :
         * nickname : 二
         */

        public String name;
        public int baby_id;
        public String avatar;
        public String nickname;

    }
}
