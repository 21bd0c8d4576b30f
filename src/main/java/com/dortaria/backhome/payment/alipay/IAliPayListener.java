package com.dortaria.backhome.payment.alipay;

/**
 * Outcome of one Alipay payment, reported on the main thread.
 */
public interface IAliPayListener {

    void onSuccess();

    void onCancel();

    void onError(String errorMessage);
}
