package com.dortaria.backhome.common.network.exception;

/**
 * 接口返回失败（code 不为 0）时抛出，getMessage() 为服务器返回的 msg
 */
public class ApiAccessException extends Exception {

    private final int code;

    public ApiAccessException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
