package com.dortaria.backhome.payment.wxpay;

/**
 * Outcome of one WeChat payment, reported from WXPayEntryActivity.
 */
public interface IWXPayListener {

    void onSuccess();

    void onCancel();

    void onError(String errorMessage);
}
