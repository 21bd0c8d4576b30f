package com.dortaria.backhome.teacher.api.result;

import com.dortaria.lib.base.annotations.NotProguard;

/**
 * One enter or leave record, shared by both kindergarten attendance responses.
 */
@NotProguard
public class EnterOrOuterBean {
    /**
     * status : 1
     * type : 1
     * time : 07:04:27
     * created_time : 2017-07-21T00:14+08:00
     * baby_id : 23
     * status_display : 正常
     * role : 父亲
     * clock_id : 88
     */

    public int status;
    /** 1入园 2离园 */
    public int type;
    /**
     * time holds only the clock time, e.g. 07:04:27; created_time also has the date and offset.
     */
    public String time;
    public String created_time;
    public int baby_id;
    public String status_display;
    public String role;
    public int clock_id;


}
