/*
 * Holds the settings used to build the HTTP client and the Retrofit instance: base URL, timeouts
 * in seconds, retry, debug and token-handling flags, token status-code settings, and two
 * interceptor lists. A NetworkConfig can only be made through Builder.build(), which checks the
 * base URL and token settings before copying every builder field into the config. newBuilder()
 * copies the values back into a fresh Builder so a config can be changed and rebuilt. The
 * interceptor lists and the TokenCodeConfig object are passed by reference in both directions, not
 * copied.
 */
package com.dortaria.backhome.common.network;

import android.text.TextUtils;

import com.dortaria.backhome.common.network.token.TokenCodeConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

public class NetworkConfig {

    /**
     * Has no default; build() rejects a null or empty value, so every built config has one.
     */
    private String baseUrl;
    //超时时间（秒为单位）
    private int connectionTimeout = 15;
    private int readTimeout = 20;
    private int writeTimeout = 50;
    //当请求失败以后是否进行尝试请求
    private boolean retryOnFail = true;
    //是否需要在程序中处理Token的失败
    private boolean needHandleTokenException = false;
    //网络请求是否为debug模式，debug模式将进行打印日志，发布版本则不打印
    private boolean debugMode = true;
    //针对响应的错误码处理配置
    private TokenCodeConfig tokenCodeConfig;
    //网络拦截器
    private List<Interceptor> networkInterceptors;
    //拦截器
    private List<Interceptor> interceptors;

    /**
     * Only reached from build(), so the base URL and token checks have already passed when a
     * config exists.
     */
    private NetworkConfig(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.connectionTimeout = builder.connectionTimeout;
        this.readTimeout = builder.readTimeout;
        this.writeTimeout = builder.writeTimeout;
        this.retryOnFail = builder.retryOnFail;
        this.needHandleTokenException = builder.needHandleTokenException;
        this.tokenCodeConfig = builder.tokenCodeConfig;
        this.debugMode = builder.debugMode;
        this.networkInterceptors = builder.networkInterceptors;
        this.interceptors = builder.interceptors;
    }

    /**
     * The two lists and tokenCodeConfig are shared, not copied, so addInterceptor() or a token
     * setter on the returned builder also changes this config's list or TokenCodeConfig.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.baseUrl = this.baseUrl;
        builder.connectionTimeout = this.connectionTimeout;
        builder.readTimeout = this.readTimeout;
        builder.writeTimeout = this.writeTimeout;
        builder.retryOnFail = this.retryOnFail;
        builder.needHandleTokenException = this.needHandleTokenException;
        builder.tokenCodeConfig = this.tokenCodeConfig;
        builder.debugMode = this.debugMode;
        builder.networkInterceptors = this.networkInterceptors;
        builder.interceptors = this.interceptors;
        return builder;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public boolean isRetryOnFail() {
        return retryOnFail;
    }

    public boolean isNeedHandleTokenException() {
        return needHandleTokenException;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public TokenCodeConfig getTokenCodeConfig() {
        return tokenCodeConfig;
    }

    public List<Interceptor> getNetworkInterceptors() {
        return networkInterceptors;
    }

    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    public static class Builder {
        private String baseUrl;
        //超时时间（秒为单位）
        private int connectionTimeout = 15;
        private int readTimeout = 20;
        private int writeTimeout = 50;
        //当请求失败以后是否进行尝试请求
        private boolean retryOnFail = true;
        //是否需要在程序中处理Token的失败
        private boolean needHandleTokenException = false;
        //网络请求是否为debug模式，debug模式将进行打印日志，发布版本则不打印
        private boolean debugMode = true;
        //针对响应的错误码处理配置
        private TokenCodeConfig tokenCodeConfig;
        //网络拦截器
        private List<Interceptor> networkInterceptors;
        //拦截器
        private List<Interceptor> interceptors;

        //设置请求的url
        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        //设置访问服务器的连接超时时间（秒为单位）
        public Builder setConnectionTimeoutSecond(int connectionTimeout) {
            // No range check is done here; the value is passed unchanged to OkHttp in seconds by
            // RetrofitManager.init().
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        //设置读取超时时间（秒为单位）
        public Builder setReadTimeoutSecond(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        //设置写入超时时间（秒为单位）
        public Builder setWriteTimeoutSecond(int writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        //设置连接失败时是否重试
        public Builder setRetryOnFail(boolean retryOnFail) {
            this.retryOnFail = retryOnFail;
            return this;
        }

        //是否需要处理Token的异常，这个会直接影响到对于结果的解析，具体是添加ResponseGsonConverterFactory还是GsonConverterFactory，
        //如果需要处理，那么还需要调用这些方法setGlobalTokenParameterName(),setTokenInvalidStatusCode(),setTokenOutOfDateStatusCode
        public Builder setNeedHandleTokenException(boolean needHandleTokenException) {
            this.needHandleTokenException = needHandleTokenException;
            return this;
        }

        //是否为Debug模式，这个会直接影响到是否加入Log拦截器和Stetho
        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        //同setNeedHandleTokenException()方法一起使用，设置Token参数的名称
        public Builder setGlobalTokenParameterName(String parameterName) {
            // Creates the TokenCodeConfig on first use, so the three token setters can be called
            // in any order and all write into the same object.
            if (this.tokenCodeConfig == null) {
                this.tokenCodeConfig = new TokenCodeConfig();
            }
            this.tokenCodeConfig.setGlobalTokenParameterName(parameterName);
            return this;
        }

        //设置Token过期的状态码
        public Builder setTokenOutOfDateStatusCode(int statusCode) {
            if (this.tokenCodeConfig == null) {
                this.tokenCodeConfig = new TokenCodeConfig();
            }
            this.tokenCodeConfig.setTokenOutOfDateCode(statusCode);
            return this;
        }

        //设置Token无效的状态码
        public Builder setTokenInvalidStatusCode(int statusCode) {
            if (this.tokenCodeConfig == null) {
                this.tokenCodeConfig = new TokenCodeConfig();
            }
            this.tokenCodeConfig.setTokenInvalidCode(statusCode);
            return this;
        }

        //设置网络拦截器
        public Builder setNetworkInterceptors(List<Interceptor> networkInterceptors) {
            // Replaces any list built up by earlier addNetworkInterceptor() calls; later adds
            // append to the list passed in here, so a caller must not pass an unmodifiable list if
            // it adds afterwards.
            this.networkInterceptors = networkInterceptors;
            return this;
        }

        //添加网络拦截器
        public Builder addNetworkInterceptor(Interceptor networkInterceptor) {
            // A null interceptor is ignored and the builder is returned unchanged.
            if (networkInterceptor == null) {
                return this;
            }
            // The list is only created on the first add, so a config with no interceptors keeps a
            // null list, which RetrofitManager checks for.
            if (this.networkInterceptors == null) {
                this.networkInterceptors = new ArrayList<>();
            }
            this.networkInterceptors.add(networkInterceptor);
            return this;
        }

        //设置拦截器
        public Builder setInterceptors(List<Interceptor> interceptors) {
            // Same rules as setNetworkInterceptors(): it replaces earlier adds, and later adds
            // write into the given list.
            this.interceptors = interceptors;
            return this;
        }

        //添加拦截器
        public Builder addInterceptor(Interceptor interceptor) {
            // A null interceptor is ignored, as in addNetworkInterceptor().
            if (interceptor == null) {
                return this;
            }
            if (this.interceptors == null) {
                this.interceptors = new ArrayList<>();
            }
            this.interceptors.add(interceptor);
            return this;
        }

        //构建网络配置
        public NetworkConfig build() {
            // TextUtils.isEmpty treats null and "" alike, so both are rejected.
            if (TextUtils.isEmpty(baseUrl)) throw new IllegalStateException("the BASE_URL in class NetworkConfig had not been initialized");
            // With token handling on, only the presence of a TokenCodeConfig with a non-empty
            // parameter name is checked; the two status codes are not checked here and keep
            // whatever values TokenCodeConfig holds. With token handling off, the token settings
            // are not checked at all.
            if (this.needHandleTokenException && (this.tokenCodeConfig == null || TextUtils.isEmpty(this.tokenCodeConfig.getGlobalTokenParameterName()))) throw new NullPointerException("when you want to handle the exception causing by the token, you must call the following methods setTokenOutOfDateStatusCode(), setTokenInvalidStatusCode() and setGlobalTokenParameterName()");
            return new NetworkConfig(this);
        }
    }
}
