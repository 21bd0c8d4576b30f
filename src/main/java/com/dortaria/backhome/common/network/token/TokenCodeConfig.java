/*
 * Plain settings holder for the two server codes that mark an expired or an invalid token, and for
 * the query parameter name that carries the token. The response converter compares each response
 * code against the two codes. Unset codes stay 0.
 */
package com.dortaria.backhome.common.network.token;

public class TokenCodeConfig {
    /**
     * 全局 token 过期时的返回码
     */
    private int tokenOutOfDateCode;

    /**
     * token 无效时的返回码
     */
    private int tokenInvalidCode;

    /**
     * 接口的请求参数中，传递全局 token 的参数名
     */
    private String globalTokenParameterName;

    /* ------------------------ getter and setter --------------------- */

    public void setTokenOutOfDateCode(int tokenOutOfDateCode) {
        this.tokenOutOfDateCode = tokenOutOfDateCode;
    }

    public void setTokenInvalidCode(int tokenInvalidCode) {
        this.tokenInvalidCode = tokenInvalidCode;
    }

    public void setGlobalTokenParameterName(String globalTokenParameterName) {
        this.globalTokenParameterName = globalTokenParameterName;
    }

    public int getTokenOutOfDateCode() {
        return tokenOutOfDateCode;
    }

    public int getTokenInvalidCode() {
        return tokenInvalidCode;
    }

    public String getGlobalTokenParameterName() {
        return globalTokenParameterName;
    }

}
