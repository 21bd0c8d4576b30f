/*
 * Models school information returned by both getSchoolInfo methods in ParentApi, the per-child one
 * and the token-only teacher path, as flat public fields.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class BabySchoolInfoResponse extends BaseResponse<BabySchoolInfoResponse.DataBean> {

    /**
     * logo : /static/attachment/20180821/f/20180821_156618001da53dd96fe7345ddfaf2db2.png
     * unit_id : 0
     * name : 二刷的房间德国非大型
     * type : 1
     * created_at : 2018-08-21 09:30:28
     * updated_at : 2018-08-21 09:37:59
     * view_count : 0
     * address : dggwerrqr26262企鹅去下我去
     * background :
     * real_scene : [""]
     * phone : 10000000000
     * school_id : 5
     */

    @NotProguard
    public static class DataBean {
        /**
         * In the sample this is a server path starting with a slash rather than a full URL.
         */
        public String logo;
        public int unit_id;
        public String name;
        public int type;
        public String created_at;
        public String updated_at;
        public int view_count;
        public String address;
        public String background;
        public String phone;
        public int school_id;
        /**
         * The sample holds a single empty string, so a non-empty list does not mean there is a
         * picture; skip blank entries.
         */
        public List<String> real_scene;
    }
}
