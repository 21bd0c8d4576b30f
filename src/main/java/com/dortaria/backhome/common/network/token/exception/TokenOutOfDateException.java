/*
 * Unchecked exception for an expired token, carrying the numeric error code that its message also
 * contains.
 */
package com.dortaria.backhome.common.network.token.exception;

/**
 * token过期
 */
public class TokenOutOfDateException extends RuntimeException {

    private int code;

    public TokenOutOfDateException(int code) {
        super("异常代码：" + code + ", token已过期");
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
