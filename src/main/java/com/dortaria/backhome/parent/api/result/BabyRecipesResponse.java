/*
 * Models a week of recipes from getBabyRecipes. It holds one entry per day with its date and
 * weekday label. Each day holds meal groups with a numeric type, its display label and the dish
 * strings.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class BabyRecipesResponse extends BaseResponse<List<BabyRecipesResponse.DataBean>> {
    /**
     * date : 2018-09-03
     * week : 星期一
     * content : [{"type_display":"点心","type":1,"content":["草莓蛋糕","苹果"]},{"type_display":"主食","type":2,"content":["香菇肉丝炒面"]},{"type_display":"早饭","type":3,"content":["南瓜杂粮粥,奶黄馒头"]},{"type_display":"配菜","type":4,"content":["剁椒鱼头","虾皮蛋汤"]},{"type_display":"午餐","type":5,"content":["包子,杂粮馒头"]},{"type_display":"配菜","type":6,"content":["香辣土豆丝","白灼青菜","胡萝卜玉米粒","猪肉虾仁汤"]}]
     */

    // 每天安排
    @NotProguard
    public static class DataBean {
        public String date;
        /**
         * Holds the display label of the day, not a number, so sort by date instead.
         */
        public String week;
        public List<ContentBean> content;

        @NotProguard
        public static class ContentBean {
            /**
             * type_display : 点心
             * type : 1
             * content : ["草莓蛋糕","苹果"]
             */

            //0=其它; 1=点心; 2=主食; 3=早餐; 4=早餐配菜; 5=午餐; 6=午餐配菜; 7=晚餐; 8=晚餐配菜; 9=加餐
            public String type_display;
            public int type;
            /**
             * In the sample one string can hold several dishes joined by a comma, so the list size
             * is not a dish count.
             */
            public List<String> content;
        }
    }
}
