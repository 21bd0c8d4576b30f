/*
 * Contract the token proxy relies on: refresh a token, react to an invalid one, and read or
 * replace the token argument of a Retrofit call. Both default methods find the token argument by
 * matching the configured parameter name against each parameter's @Query value. They therefore
 * find a token only when it is passed as a @Query parameter.
 */
package com.dortaria.backhome.common.network.token;

import android.text.TextUtils;

import com.dortaria.backhome.common.network.RetrofitManager;

import io.reactivex.Observable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import retrofit2.http.Query;

/**
 * 处理接口 token 相关逻辑的逻辑回调
 * 业务方需要在本次定制业务逻辑
 */

public interface TokenHandleCallback {
    /**
     * 使用旧的 token 刷新全局 token
     */
    Observable<?> refreshToken(String oldToken);

    /**
     * 在 token 无效时的回调
     */
    void onTokenInvalid();

    /**
     * 获取接口中携带的旧的全局 token
     */
    default String getOldToken(Method method, Object[] params){
        // Throws IllegalArgumentException when the name was never configured or is empty.
        String globalTokenParameterName = RetrofitManager.getInstance().getGlobalTokenParameterName();
        if (TextUtils.isEmpty(globalTokenParameterName)) {
            throw new IllegalArgumentException("you had't initialized the global token parameter name");
        } else {
            // 查找参数名和GlobalTokenParameterName 匹配的参数
            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            if (parameterAnnotations != null && parameterAnnotations.length > 0) {
                int size = parameterAnnotations.length;
                // Index i of the annotation array lines up with params[i]; e.g. for
                // list(@Query("page") int p, @Query("token") String t) with the name "token",
                // params[1] is returned.
                for (int i = 0; i < size; i++) {
                    for (Annotation annotation : parameterAnnotations[i]) {
                        if (annotation instanceof Query) {
                            if (globalTokenParameterName.equals(((Query) annotation).value())) {
                                // Returns the first match; the cast throws ClassCastException if
                                // that argument is not a String.
                                return (String) params[i];
                            }
                        }
                    }
                }
            }
        }
        // null when no parameter carries a matching @Query.
        return null;
    }

    /**
     * 更新接口中携带的全局token
     */
    default void updateMethodToken(Method method, Object[] params) {
        String globalTokenParameterName = RetrofitManager.getInstance().getGlobalTokenParameterName();
        if (TextUtils.isEmpty(globalTokenParameterName)) {
            throw new IllegalArgumentException("you had't initialized the global token parameter name");
        } else {
            // 查找参数名和GlobalTokenParameterName 匹配的参数
            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            if (parameterAnnotations != null && parameterAnnotations.length > 0) {
                int size = parameterAnnotations.length;
                boolean isExcluded = false;
                for (int i = 0; i < size; i++) {
                    for (Annotation annotation : parameterAnnotations[i]) {
                        if (annotation instanceof Query) {
                            if (globalTokenParameterName.equals(((Query) annotation).value())) {
                                // 更新token
                                params[i] =  GlobalTokenManager.getToken();
                                isExcluded = true;
                                break;
                            }
                        }
                    }
                    // Stops after the first match, so only one parameter is replaced.
                    if (isExcluded) { break; }
                }
            }
        }
    }
}
