/*
 * Retrofit converter factory that serializes request bodies and parses response bodies with Gson.
 * Both converters share one Gson. The response converter also gets the TokenCodeConfig, so it can
 * turn token error codes into exceptions.
 */
package com.dortaria.backhome.common.network.token;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * retrofit 转换器，处理接口携带的全局token逻辑
 */
public final class ResponseGsonConverterFactory extends Converter.Factory {
    private TokenCodeConfig tokenCodeConfig;

    /**
     * Uses a default Gson; the overload that takes a custom Gson is private.
     */
    public static ResponseGsonConverterFactory create(TokenCodeConfig tokenCodeConfig) {
        return create(tokenCodeConfig, new Gson());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    private static ResponseGsonConverterFactory create(TokenCodeConfig tokenCodeConfig, Gson gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        return new ResponseGsonConverterFactory(tokenCodeConfig, gson);
    }

    private final Gson gson;

    private ResponseGsonConverterFactory(TokenCodeConfig tokenCodeConfig, Gson gson) {
        this.tokenCodeConfig = tokenCodeConfig;
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // Returns a converter for any type, so Retrofit uses this factory for every response type
        // whenever it is consulted before other factories.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new ResponseGsonResponseBodyConverter<>(tokenCodeConfig, gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Also accepts every type; values are written as UTF-8 JSON.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new ResponseGsonRequestBodyConverter<>(gson, adapter);
    }

}
