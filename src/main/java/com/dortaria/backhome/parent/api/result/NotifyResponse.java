/*
 * Carries getNotify's reply: two ints, bulletin and dynamic, each staying 0 when its key is
 * absent.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class NotifyResponse extends BaseResponse<NotifyResponse.DataBean> {

    /**
     * bulletin : 2
     * dynamic : 11
     */

    @NotProguard
    public static class DataBean {
        public int bulletin;
        public int dynamic;
    }
}
