/*
 * Parses a response body with Gson and, when the result is a BaseResponse, turns the configured
 * token codes into exceptions. Those exceptions travel through the Retrofit observable to
 * TokenProxyHandler, which then refreshes the token or logs the user out.
 */
package com.dortaria.backhome.common.network.token;

import android.support.annotation.NonNull;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.token.exception.TokenInvalidException;
import com.dortaria.backhome.common.network.token.exception.TokenOutOfDateException;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * retrofit 转换器，处理接口携带的全局token逻辑
 */
final class ResponseGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> typeAdapter;
    private TokenCodeConfig tokenCodeConfig;

    @Override
    public T convert(@NonNull ResponseBody value) throws IOException {
        return readBody(value);
    }

    ResponseGsonResponseBodyConverter(TokenCodeConfig tokenCodeConfig, Gson gson, TypeAdapter<T> typeAdapter) {
        this.tokenCodeConfig = tokenCodeConfig;
        this.gson = gson;
        this.typeAdapter = typeAdapter;
    }

    /**
     * The whole body is parsed before its code is checked, so a token exception is raised only
     * after a successful parse.
     */
    public T readBody(@NonNull ResponseBody responseBody) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(responseBody.charStream());
        try {
            T result = typeAdapter.read(jsonReader);
            if (result instanceof BaseResponse) {
                // Out-of-date is checked first, so if both configured codes are equal the token is
                // treated as expired. Results that are not a BaseResponse, and any other code,
                // pass through unchanged.
                if (((BaseResponse) result).code == tokenCodeConfig.getTokenOutOfDateCode()){
                    throw new TokenOutOfDateException(((BaseResponse) result).code);
                }else if (((BaseResponse) result).code == tokenCodeConfig.getTokenInvalidCode()){
                    throw new TokenInvalidException(((BaseResponse) result).code);
                }
            }
            return result;
        } finally {
            // Closes the body on every path, including when a token exception or a parse error is
            // thrown.
            responseBody.close();
        }
    }
}
