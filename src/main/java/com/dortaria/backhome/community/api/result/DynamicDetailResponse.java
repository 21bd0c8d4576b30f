package com.dortaria.backhome.community.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class DynamicDetailResponse extends BaseResponse<DynamicDetailResponse.DataBean> {

    /**
     * Parcelling uses DynamicItemBean's methods, so topic_id and user_id are not written.
     */
    @NotProguard
    public static class DataBean extends DynamicItemBean {
        public int topic_id;
        public int user_id;
    }
}
