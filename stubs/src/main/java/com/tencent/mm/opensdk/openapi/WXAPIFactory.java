// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk.openapi): billing stand-in. No WeChat here:
// isWXAppInstalled answers false and sendReq fails, unless a test says otherwise. When a test has marked WeChat
// installed, sendReq(PayReq) answers "cancelled" (errCode -2) the way WeChat does: it starts
// <package>.wxapi.WXPayEntryActivity, whose handleIntent hands that PayResp to its IWXAPIEventHandler (only answers
// that sendReq issued are delivered; other intents are ignored). Only a test may make the answer paid (errCode 0),
// via setNextPayErrCodeForTest.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WXAPIFactory {

    private static final int ERR_USER_CANCEL = -2;
    private static final String EXTRA_RESP_TOKEN = "_wxapi_stub_resp_token";

    /** Answers issued by sendReq, by token; handleIntent delivers only these, so no outside intent can forge one. */
    private static final Map<String, PayResp> ISSUED = new HashMap<>();
    private static boolean installedForTest;
    private static Integer nextPayErrCode;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StubWXAPI(context);
    }

    /** Test hook: whether isWXAppInstalled answers true (default false). Never call from app code. */
    public static synchronized void setWXAppInstalledForTest(boolean installed) {
        installedForTest = installed;
    }

    /** Test hook: the errCode the next payment answers (e.g. 0 for paid); one payment only. Never call from app code. */
    public static synchronized void setNextPayErrCodeForTest(int errCode) {
        nextPayErrCode = errCode;
    }

    private static synchronized boolean isInstalled() {
        return installedForTest;
    }

    private static synchronized int takeNextPayErrCode() {
        int errCode = nextPayErrCode == null ? ERR_USER_CANCEL : nextPayErrCode;
        nextPayErrCode = null;
        return errCode;
    }

    private static final class StubWXAPI implements IWXAPI {

        private Context context;

        StubWXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return isInstalled();
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean isWXAppInstalled() {
            return isInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (context == null || !isInstalled() || !(req instanceof PayReq)) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = takeNextPayErrCode();
            resp.errStr = resp.errCode == ERR_USER_CANCEL ? "用户取消" : "";
            resp.transaction = req.transaction;
            resp.prepayId = ((PayReq) req).prepayId;
            String token = UUID.randomUUID().toString();
            synchronized (ISSUED) {
                ISSUED.put(token, resp);
            }
            String pkg = context.getPackageName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"));
            intent.putExtra(EXTRA_RESP_TOKEN, token);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            PayResp resp;
            synchronized (ISSUED) {
                resp = ISSUED.remove(intent.getStringExtra(EXTRA_RESP_TOKEN));
            }
            if (resp == null) {
                return false;
            }
            handler.onResp(resp);
            return true;
        }

        @Override
        public void detach() {
            context = null;
        }
    }
}
