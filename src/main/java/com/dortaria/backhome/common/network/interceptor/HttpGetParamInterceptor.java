/*
 * OkHttp interceptor that appends a fixed set of query parameters to every outgoing request URL.
 * The nested Builder fills the map of a single interceptor instance. intercept then copies those
 * parameters onto each request before passing it down the chain.
 */
package com.dortaria.backhome.common.network.interceptor;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpGetParamInterceptor implements Interceptor {
    /**
     * A HashMap keeps no insertion order, so the appended parameters may appear in any order.
     */
    private HashMap<String, String> params = new HashMap<>();

    private HttpGetParamInterceptor() { }

    @Override public Response intercept(@NonNull Chain chain) throws IOException {
        if (!params.isEmpty()) {
            Request request = chain.request();
            HttpUrl.Builder httpUrlBuilder = request.url().newBuilder();
            // addQueryParameter appends rather than replaces, so a name already in the URL ends up
            // twice; e.g. ?a=1 plus {b=2} gives ?a=1&b=2.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            Request newRequest = request.newBuilder().url(httpUrlBuilder.build()).build();
            return chain.proceed(newRequest);
        } else {
            return chain.proceed(chain.request());
        }

    }

    public static class Builder {
        HttpGetParamInterceptor httpGetParamInterceptor = new HttpGetParamInterceptor();

        public Builder addParam(String key, String value) {
            // Null or empty keys and values are dropped without notice; a repeated key overwrites
            // the earlier value.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                httpGetParamInterceptor.params.put(key, value);
            }
            return this;
        }

        /**
         * Returns the same instance on every call, so params added to this builder later still
         * reach an interceptor that was already built.
         */
        public HttpGetParamInterceptor build() {
            return httpGetParamInterceptor;
        }
    }
}
