/*
 * Unchecked exception for a token that is no longer valid, carrying the numeric error code that
 * its message also contains.
 */
package com.dortaria.backhome.common.network.token.exception;

/**
 * token失效异常
 */
public class TokenInvalidException extends RuntimeException {

    private int code;

    public TokenInvalidException(int code) {
        super("异常代码：" + code + ", token已失效");
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
