/*
 * Models one page of a child's classmates from getBabyClassmateInfo, whose int page argument
 * selects the page. Paging counters sit beside the items list; each item holds a name, avatar, int
 * id and position both as a list and as joined display text.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class BabyClassmateResponse extends BaseResponse<BabyClassmateResponse.DataBean> {

    /**
     * page_size : 10
     * current_page : 1
     * total : 2
     * items : [{"name":"小明爸爸","baby_id":96,"avatar":"http://static.example/static/avatar/2/sample1.png","position_display":"家长","position":["家长"]},{"name":"小明","baby_id":95,"avatar":"http://static.example/static/avatar/2/sample2.png","position_display":"宝宝,家长","position":["baby","parent"]}]
     */

    @NotProguard
    public static class DataBean {
        /**
         * With the sample's page_size 10 and total 2, both items fit on current_page 1, so there
         * is no further page to request.
         */
        public int page_size;
        public int current_page;
        public int total;
        public List<ItemBean> items;

        @NotProguard
        public static class ItemBean {
            /**
             * name : 小明爸爸
             * baby_id : 96
             * avatar : http://static.example/static/avatar/2/sample1.png
             * position_display : 家长
             * position : ["家长"]
             */

            public String name;
            public int baby_id;
            public String avatar;
            public String position_display;
            /**
             * In the sample one item's list holds codes such as baby and parent, while
             * position_display joins display words with a comma. Use the list for checks and the
             * display string only for showing.
             */
            public List<String> position;
        }
    }
}
