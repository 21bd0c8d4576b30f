/*
 * Holds the settings for writing a comment: the dynamic and comment positions it targets, whether
 * it is public or a reply, and the user being replied to.
 */
package com.dortaria.backhome.community.bean;

import com.dortaria.backhome.community.api.result.UserBean;

public class CommentConfig {
    public enum Type {
        PUBLIC("public"), REPLY("reply");

        private String value;

        Type(String value) {
            this.value = value;
        }
    }

    public int dynamicPosition;
    public int commentPosition;
    public Type commentType;
    public UserBean replyUser;

    @Override
    public String toString() {
        // A null reply user is printed as empty text, so toString works before a reply target is
        // set.
        String replyUserStr = replyUser != null ? replyUser.toString() : "";
        return "dynamicPosition = " + dynamicPosition + "; commentPosition = " + commentPosition
                + "; commentType ＝ " + commentType + "; replyUser = " + replyUserStr;
    }
}
