/*
 * Response whose data payload is the shared UserInfo bean, with no added fields.
 */
package com.dortaria.backhome.myself.api.result;

import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class UserInfoResponse extends BaseResponse<UserInfo> {
}
