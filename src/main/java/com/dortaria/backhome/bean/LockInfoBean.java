/*
 * Holds a type string and a nested data object carrying a single key.
 */
package com.dortaria.backhome.bean;

import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class LockInfoBean {
    public String type;

    public DataBean datas;

    @NotProguard
    public static class DataBean {
        public String key;
    }
}
