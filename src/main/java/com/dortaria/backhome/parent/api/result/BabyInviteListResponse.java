/*
 * Models the pending invitations returned by getBabyInviteList. The payload is a JSON array, and
 * each entry names the inviting user, the child, the invitation id and its status. desc is a
 * ready-made sentence for display.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class BabyInviteListResponse extends BaseResponse<List<BabyInviteListResponse.DataBean>> {

    /**
     * invite_user : {"id":96,"avatar":"http://static.example/static/avatar/1/sample.png","nickname":"小明爸爸","name":"小明爸爸"}
     * baby_id : 96
     * created_time : 2018-09-12 14:54:28
     * desc :小明爸爸 请求您通过 宝贝：主名 为你的亲友(张三)
     * status : 0
     * invite_id : 58
     * baby : {"name":"主名","id":96,"nickname":"小明"}
     * user_id : 0
     * invite_user_id : 96
     */

    @NotProguard
    public static class DataBean {
        public InviteUserBean invite_user;
        public int baby_id;
        public String created_time;
        public String desc;
        /**
         * An int code; the sample shows 0. No display text is sent alongside it.
         */
        public int status;
        /**
         * Pass this value as a String to agreeToTheInvitation or deleteInvitation in ParentApi.
         */
        public int invite_id;
        public BabyBean baby;
        public int user_id;
        /**
         * In the sample this repeats invite_user.id, while user_id is 0.
         */
        public int invite_user_id;

        @NotProguard
        public static class InviteUserBean {
            /**
             * id : 96
             * avatar : http://static.example/static/avatar/1/sample.png
             * nickname : 小明爸爸
             * name : 小明爸爸
             */


            public int id;
            public String avatar;
            public String nickname;
            public String name;
        }

        @NotProguard
        public static class BabyBean {
            /**
             * name : 主名
             * id : 96
             * nickname : 小明
             */

            public String name;
            public int id;
            public String nickname;
        }
    }
}
