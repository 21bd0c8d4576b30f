/*
 * Default token handling. refreshToken asks the token service for a new token and stores it in
 * every token holder. onTokenInvalid logs the user out and opens the login screen.
 * TokenProxyHandler calls these methods when a response reports an expired or invalid token.
 */
package com.dortaria.backhome.common.network.token;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.application.UserInfoHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.token.service.TokenApi;
import com.dortaria.backhome.common.network.token.service.result.TokenRefreshResponse;
import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.lib.base.MyActivityManager;
import com.dortaria.lib.base.util.ToastUtil;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class DefaultTokenHandleCallback implements TokenHandleCallback{
    @Override
    public Observable<?> refreshToken(String oldToken) {
        // Collects errors raised during subscribe. The list is read right after subscribe returns,
        // so it only reflects a response delivered synchronously on this thread.
        final List<Throwable> errorList = new ArrayList<>(1);
        Observable<TokenRefreshResponse> observable = RetrofitManager.getInstance().get(TokenApi.class).refreshToken(oldToken);
        observable.subscribe(response -> {
            if (response.isSuccessful()){
                // GlobalTokenManager is what updateMethodToken reads when rewriting the retried
                // call's token argument.
                GlobalTokenManager.updateToken(response.data.token);
                GlobalTokenHolder.setToken(response.data.token);
                UserUtil.saveUserToken(response.data.token);
            }else {
                errorList.add(new Exception(response.msg));
            }
        },errorList::add);

        if (!errorList.isEmpty()){
            return Observable.error(errorList.get(0));
        }
        // Emits one item, which makes the retryWhen in TokenProxyHandler resubscribe and repeat
        // the original call; this is also returned when nothing arrived during subscribe.
        return Observable.just(true);
    }

    @Override
    public void onTokenInvalid() {
        // Posted to the main looper because toasts and starting activities need the UI thread,
        // while this may be called from a network thread.
        new Handler(Looper.getMainLooper()).post(()->{
            ToastUtil.show(ContextHolder.getContext(),"登录信息失效，请重新登录");
            UserInfoHolder.removeCurrentUser();
            GlobalTokenHolder.removeToken();
            MyActivityManager.getInstance().finishAllActivities();
            Intent intent = new Intent(ContextHolder.getContext(), LoginActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK
            // leaves the login screen as the only activity in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ContextHolder.getContext().startActivity(intent);
        });

    }
}
