/*
 * Public fields mirror the version-check reply, and UpdateUtil acts only when status_code is 200
 * and version_item_get_response.item is non-null.
 */
package com.dortaria.backhome.update.api.result;

import com.dortaria.lib.base.annotations.NotProguard;

import java.io.Serializable;

@NotProguard
public class VersionInfoResponse {

    public String result;

    public int status_code;

    public VersionResponse version_item_get_response;

    @NotProguard
    public static class VersionResponse {
        public VersionInfo item;

        /**
         * Serializable, so an item can travel in an Intent or Bundle extra; UpdateUtil reads
         * version, url, md5 and is_check from it.
         */
        @NotProguard
        public static class VersionInfo implements Serializable {
            // 版本
            public String version;
            // 新版本说明
            public String update;
            // 标题
            public String title;
            // 描述
            public String desc;
            // 下载地址
            public String url;
            // 文件md5
            public String md5;
            // 取消按钮文字
            public String cancel_message;
            // 确认按钮文字
            public String confirm_message;
            // 0-不需要强制升级 1-需要强制升级
            public int is_check;
        }
    }
}
