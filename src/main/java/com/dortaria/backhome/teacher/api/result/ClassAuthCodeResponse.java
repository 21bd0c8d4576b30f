/*
 * Response model typed on a single DataBean that carries a class auth code as a string.
 */
package com.dortaria.backhome.teacher.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class ClassAuthCodeResponse extends BaseResponse<ClassAuthCodeResponse.DataBean> {
    @NotProguard
    public static class DataBean {
        /**
         * auth_code : xxxxxx
         */

        public String auth_code;
    }
}
