/*
 * Carries the reply to getBabyInviteCount: a single int count, which stays 0 when the key is
 * absent.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class BabyInviteCountResponse extends BaseResponse<BabyInviteCountResponse.DataBean> {

    /**
     * count : 0
     */
    @NotProguard
    public static class DataBean {
        public int count;
    }
}
