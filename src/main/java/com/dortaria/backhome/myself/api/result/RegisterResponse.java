/*
 * Response whose DataBean carries only a token string, with no other payload fields.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class RegisterResponse extends BaseResponse<RegisterResponse.DataBean> {
   @NotProguard
   public static class DataBean{
      public String token;
   }
}
