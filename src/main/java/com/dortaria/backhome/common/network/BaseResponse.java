package com.dortaria.backhome.common.network;

import com.dortaria.lib.base.annotations.NotProguard;

/**
 * 接口响应的统一结构 {code, msg, data}，code 为 0 表示成功
 */
@NotProguard
public class BaseResponse<T> {

    public int code;

    public String msg;

    public T data;

    public boolean isSuccessful() {
        return code == 0;
    }
}
