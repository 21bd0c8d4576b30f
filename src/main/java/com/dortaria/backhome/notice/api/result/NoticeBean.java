/*
 * Holds the fields of one bulletin entry as public fields, delivered inside the list response's
 * items.
 */
package com.dortaria.backhome.notice.api.result;

import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class NoticeBean {

    public int bulletin_id;
    public String img;
    public String title;
    public int is_top;
    public String body;
    public String created_time;
    public String url;
    public boolean is_read;
    public int view_count;
}
