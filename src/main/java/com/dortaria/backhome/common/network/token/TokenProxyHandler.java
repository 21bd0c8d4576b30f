/*
 * Dynamic proxy handler that wraps each call to a Retrofit service, so an expired token is
 * refreshed and the call is retried. invoke returns an Observable that calls the real method on
 * subscribe. When the call fails with TokenOutOfDateException, retryWhen runs the callback's
 * refresh; once the refresh emits, it resubscribes with the token argument rewritten.
 * TokenInvalidException triggers the logout callback and then ends the stream with that error.
 */
package com.dortaria.backhome.common.network.token;

import android.support.annotation.NonNull;

import com.dortaria.backhome.common.network.token.exception.TokenInvalidException;
import com.dortaria.backhome.common.network.token.exception.TokenOutOfDateException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * token代理处理者，来处理全局 token 失效，token失效的逻辑回调
 * 在token失效的时候，重新请求接口获取新的token，并且设置给原来被拦截的接口，使得接口继续有效
 */

public class TokenProxyHandler implements InvocationHandler {
    private Object target;
    private TokenHandleCallback callback;

    public TokenProxyHandler(@NonNull Object target, @NonNull TokenHandleCallback callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // An array so the lambdas can change it. The retry step sets it, and the next invocation
        // reads it to rewrite the token argument.
        final boolean[] tokenNeedRefresh = {false};
        // The real method is called only on subscribe, and again on each retry.
        Observable o = Observable.just(0)
                .flatMap(integer -> {
                    try {
                        if (tokenNeedRefresh[0]) {
                            // 刷新接口中的token
                            callback.updateMethodToken(method, args);
                            // 已经更新了接口中的token，设置为不需要刷新
                            tokenNeedRefresh[0] = false;
                        }
                        // Expects every proxied method to return an ObservableSource; args is the
                        // same array that updateMethodToken modified.
                        return (ObservableSource) method.invoke(target, args);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unwraps InvocationTargetException, so retryWhen sees the converter's
                        // token exceptions rather than the reflection wrapper.
                        Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
                        return Observable.error(cause);
                    }
                })
                .retryWhen((Function<Observable<Throwable>, ObservableSource<?>>) observable -> observable
                        .flatMap((Function<Throwable, ObservableSource<?>>) throwable -> {
                            if (throwable instanceof TokenOutOfDateException) {
                                // token过期，使用接口中旧的token刷新全局token
                                Observable<?> tokenObservable = callback.refreshToken(callback.getOldToken(method, args));
                                tokenNeedRefresh[0] = true;
                                return tokenObservable;
                            } else if (throwable instanceof TokenInvalidException) {
                                // token无效（全局），退出登录
                                callback.onTokenInvalid();
                                return Observable.error(throwable);
                            }
                            // Every other error ends the stream without a retry.
                            return Observable.error(throwable);
                        }));

        return o;
    }

}
