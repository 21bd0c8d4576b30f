/*
 * Interceptor that turns connectivity problems into a NetworkException with a localized message.
 * It checks connectivity before sending. It then wraps any failure from the rest of the chain,
 * choosing the message by exception type.
 */
package com.dortaria.backhome.common.network.interceptor;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.network.exception.NetworkException;
import com.dortaria.backhome.common.network.util.NetworkUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 网络状态监听拦截器
 */

public class NetworkStateListenerInterceptor implements Interceptor {
    private Context applicationContext;

    public NetworkStateListenerInterceptor(Context context) {
        applicationContext = context.getApplicationContext();
    }

    @Override public Response intercept(@NonNull Chain chain) throws IOException {
        // Fails before any network call when the device reports no connection.
        if (!NetworkUtil.isConnectInternet(applicationContext)) {
            throw new NetworkException(applicationContext.getString(R.string.common_str_network_error));
        }

        try {
            return chain.proceed(chain.request());
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException) {
                throw new NetworkException(applicationContext.getString(R.string.common_str_network_timeout));
            }

            if (e instanceof UnknownHostException) {
                throw new NetworkException(applicationContext.getString(R.string.common_str_network_hostname_resolve_failure));
            }

            // Any other failure keeps only its own message, which may be null.
            throw new NetworkException(e.getMessage());
        }
    }
}
