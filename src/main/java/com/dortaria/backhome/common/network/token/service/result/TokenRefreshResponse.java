/*
 * Response type of the token refresh call: the BaseResponse envelope, whose data object holds the
 * returned token string.
 */
package com.dortaria.backhome.common.network.token.service.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class TokenRefreshResponse extends BaseResponse<TokenRefreshResponse.DataBean> {

    @NotProguard
    public static class DataBean {
        public String token;
    }

}
