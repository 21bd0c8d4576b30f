package com.dortaria.backhome.payment.wxpay;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sends a WeChat payment request. WeChat reports the result to WXPayEntryActivity, which hands
 * the error code back through onResp.
 */
public class WXPayUtil {

    private static final int ERR_OK = 0;
    private static final int ERR_USER_CANCEL = -2;

    private static volatile WXPayUtil instance;

    private IWXAPI api;
    private String appId;
    private IWXPayListener listener;

    private WXPayUtil() {
    }

    public static WXPayUtil getInstance() {
        if (instance == null) {
            synchronized (WXPayUtil.class) {
                if (instance == null) {
                    instance = new WXPayUtil();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity, String appId, IWXPayListener listener) {
        if (api != null) {
            api.detach();
        }
        this.appId = appId;
        this.listener = listener;
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
    }

    public String getAppId() {
        return appId;
    }

    public boolean isWXAppAvailable() {
        return api != null && api.isWXAppInstalled();
    }

    public void pay(WXPayParams params) {
        if (api == null || params == null) {
            return;
        }
        PayReq req = new PayReq();
        req.appId = params.appid;
        req.partnerId = params.partnerid;
        req.prepayId = params.prepayid;
        req.nonceStr = params.noncestr;
        req.timeStamp = params.timestamp;
        req.packageValue = params.packageValue;
        req.sign = params.sign;
        api.sendReq(req);
    }

    /**
     * Called by WXPayEntryActivity with BaseResp.errCode: 0 paid, -2 cancelled by the user, any
     * other value failed.
     */
    public void onResp(int errCode) {
        if (listener == null) {
            return;
        }
        if (errCode == ERR_OK) {
            listener.onSuccess();
        } else if (errCode == ERR_USER_CANCEL) {
            listener.onCancel();
        } else {
            listener.onError("errCode: " + errCode);
        }
    }

    public void release() {
        if (api != null) {
            api.unregisterApp();
            api.detach();
        }
        api = null;
        listener = null;
    }
}
