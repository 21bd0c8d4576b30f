/*
 * Process-wide singleton that turns one NetworkConfig into an OkHttpClient and a Retrofit instance
 * and then hands out implementations of API interfaces. init() must run before create(), get(),
 * getProxy() or the token getters, since they read retrofit and networkConfig. get() caches one
 * implementation per interface in a concurrent map and wraps it in a TokenProxyHandler proxy when
 * token handling is on. The token getters read the status codes and parameter name back from the
 * stored config.
 */
package com.dortaria.backhome.common.network;

import android.text.TextUtils;

import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.listener.ProgressHelper;
import com.dortaria.backhome.common.network.token.ResponseGsonConverterFactory;
import com.dortaria.backhome.common.network.token.TokenHandleCallback;
import com.dortaria.backhome.common.network.token.TokenProxyHandler;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {

    /**
     * volatile makes sure the double-checked locking in getInstance() hands other threads a fully
     * built object.
     */
    private static volatile RetrofitManager instance;
    /**
     * Keyed by the interface's fully qualified name. init() does not clear it, so services cached
     * before a second init() keep the earlier Retrofit.
     */
    private final ConcurrentMap<String, Object> serviceMap;
    private OkHttpClient okHttpClient;
    private Retrofit retrofit;
    private NetworkConfig networkConfig;

    private RetrofitManager() {
        serviceMap = new ConcurrentHashMap<>();
    }

    /**
     * The first null check skips the lock once the instance exists; the second one inside the lock
     * stops two threads from each creating one.
     */
    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) instance = new RetrofitManager();
            }
        }
        return instance;
    }

    public void init(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
        OkHttpClient.Builder builder = new OkHttpClient
                .Builder()
                .connectTimeout(networkConfig.getConnectionTimeout(), TimeUnit.SECONDS)
                .readTimeout(networkConfig.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(networkConfig.getWriteTimeout(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(networkConfig.isRetryOnFail());
        // The logging and Stetho interceptors are added before the configured ones, so in OkHttp's
        // added-order chains they come first.
        if (networkConfig.isDebugMode()) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(httpLoggingInterceptor);
            builder.addNetworkInterceptor(new StethoInterceptor());
        }
        List<Interceptor> interceptorList = networkConfig.getInterceptors();
        if (interceptorList != null && !interceptorList.isEmpty()) {
            for (Interceptor interceptor : interceptorList) {
                builder.addInterceptor(interceptor);
            }
        }
        List<Interceptor> networkInterceptorList = networkConfig.getNetworkInterceptors();
        if (networkInterceptorList != null && !networkInterceptorList.isEmpty()) {
            for (Interceptor networkInterceptor : networkInterceptorList) {
                builder.addNetworkInterceptor(networkInterceptor);
            }
        }
        // Given the builder before build(), so whatever the helper adds to it becomes part of the
        // client.
        ProgressHelper.getInstance().addProgress(builder);
        okHttpClient = builder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit
                .Builder()
                .baseUrl(networkConfig.getBaseUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient);
        // The token flag picks the converter: ResponseGsonConverterFactory with the config's
        // TokenCodeConfig, or plain Gson.
        if (networkConfig.isNeedHandleTokenException()) {
            retrofit = retrofitBuilder.addConverterFactory(ResponseGsonConverterFactory.create(networkConfig.getTokenCodeConfig())).build();
        } else {
            retrofit = retrofitBuilder.addConverterFactory(GsonConverterFactory.create()).build();
        }
    }

    /**
     * Not cached and never proxied; each call returns a new Retrofit implementation.
     */
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    public <T> T get(Class<T> service) {
        String key = service.getName();
        if (networkConfig.isNeedHandleTokenException()) {
            if (serviceMap.containsKey(key)) {
                return (T) serviceMap.get(key);
            } else {
                Object newService = retrofit.create(service);
                // Reads GlobalTokenHolder.tokenHandleCallback once, on the first call for this
                // interface; the cached proxy keeps that callback after that.
                Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service}, new TokenProxyHandler(newService, GlobalTokenHolder.tokenHandleCallback));
                serviceMap.put(key, proxy);
                return (T) proxy;
            }
        } else {
            if (serviceMap.containsKey(key)) {
                return (T) serviceMap.get(key);
            } else {
                Object newService = retrofit.create(service);
                serviceMap.put(key, newService);
                return (T) newService;
            }
        }
    }

    /**
     * Not cached: each call wraps the result of get() in a new proxy with the given callback. With
     * token handling on, that result is already a proxy, so calls pass through two
     * TokenProxyHandler layers, the outer one using this callback.
     */
    public <T> T getProxy(Class<T> service, TokenHandleCallback callback) {
        Object result = get(service);
        return (T)Proxy.newProxyInstance(service.getClassLoader(),new Class[]{service},new TokenProxyHandler(result,callback));
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Only replaces the stored reference; the Retrofit built in init() keeps the client it was
     * given, so requests are not affected until init() runs again.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    /**
     * Throws IllegalArgumentException before init() or when the config has no TokenCodeConfig.
     */
    public int getTokenInvalidStatusCode() {
        if (networkConfig == null || networkConfig.getTokenCodeConfig() == null) throw new IllegalArgumentException("you hadn't init the TokenCodeConfig instance");
        return networkConfig.getTokenCodeConfig().getTokenInvalidCode();
    }

    public int getTokenOutOfDateStatusCode() {
        if (networkConfig == null || networkConfig.getTokenCodeConfig() == null) throw new IllegalArgumentException("you hadn't init the TokenCodeConfig instance");
        return networkConfig.getTokenCodeConfig().getTokenOutOfDateCode();
    }

    public String getGlobalTokenParameterName() {
        // Also throws when the parameter name is null or empty.
        if (networkConfig == null || networkConfig.getTokenCodeConfig() == null || TextUtils.isEmpty(networkConfig.getTokenCodeConfig().getGlobalTokenParameterName())) throw new IllegalArgumentException("you hadn't init the TokenCodeConfig instance");
        return networkConfig.getTokenCodeConfig().getGlobalTokenParameterName();
    }
}
