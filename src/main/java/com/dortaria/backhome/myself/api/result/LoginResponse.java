/*
 * Response whose DataBean carries a token string, an isCheck boolean and a sessionId string, with
 * nothing else.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class LoginResponse extends BaseResponse<LoginResponse.DataBean> {
    @NotProguard
    public static  class DataBean{

        public String token;
        public boolean isCheck;
        public String sessionId;
    }
}
