package com.dortaria.backhome.payment.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs an Alipay payment: the SDK call happens on a background thread and the result is reported
 * to the listener on the main thread.
 */
public class AliPayUtil {

    private static final String RESULT_STATUS = "resultStatus";
    private static final String RESULT_MEMO = "memo";
    private static final String STATUS_SUCCESS = "9000";
    private static final String STATUS_CANCEL = "6001";

    private static volatile AliPayUtil instance;

    private Activity activity;
    private IAliPayListener listener;
    private Disposable disposable;

    private AliPayUtil() {
    }

    public static AliPayUtil getInstance() {
        if (instance == null) {
            synchronized (AliPayUtil.class) {
                if (instance == null) {
                    instance = new AliPayUtil();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity, IAliPayListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * orderInfo is the order string signed by the server.
     */
    public void pay(final String orderInfo) {
        if (activity == null) {
            return;
        }
        final Activity payActivity = activity;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = Observable.fromCallable(() -> new PayTask(payActivity).payV2(orderInfo, true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleResult, throwable -> {
                    if (listener != null) {
                        listener.onError(throwable.getMessage());
                    }
                });
    }

    private void handleResult(Map<String, String> result) {
        if (listener == null) {
            return;
        }
        String status = result.get(RESULT_STATUS);
        if (STATUS_SUCCESS.equals(status)) {
            listener.onSuccess();
        } else if (STATUS_CANCEL.equals(status)) {
            listener.onCancel();
        } else {
            listener.onError(result.get(RESULT_MEMO));
        }
    }

    public void release() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
        activity = null;
        listener = null;
    }
}
