/*
 * Runs an order payment from start to finish. payOrder asks the server to place the order, shows a
 * result dialog and hands the returned order data to startPayment, which opens the Alipay or
 * WeChat SDK. Either the SDK callbacks or the dialog's buttons then lead to checkOrderStatus,
 * which queries the server. It posts a sticky PayEvent, or opens PayResultActivity marked as
 * failed. buildPaymentMethods separately supplies the options a picker can list, and every method
 * is static.
 */
package com.dortaria.backhome.myself.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.activity.PayResultActivity;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.CheckOrderResponse;
import com.dortaria.backhome.myself.api.result.PlaceOrderResponse;
import com.dortaria.backhome.payment.alipay.AliPayUtil;
import com.dortaria.backhome.payment.alipay.IAliPayListener;
import com.dortaria.backhome.payment.event.PayEvent;
import com.dortaria.backhome.payment.wxpay.IWXPayListener;
import com.dortaria.backhome.payment.wxpay.WXPayParams;
import com.dortaria.backhome.payment.wxpay.WXPayUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.util.JSONUtil;
import com.dortaria.lib.base.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class PaymentUtil {

    /**
     * The payType string given to payOrder is switched on as "1" and "2" in startPayment, matching
     * these codes.
     */
    public static final int PAY_TYPE_ALIPAY = 1;
    public static final int PAY_TYPE_WECHAT = 2;
    public static final int PAY_TYPE_BALANCE = 3;
    private static final String TAG = "PaymentUtil";

    /**
     * Marker for int fields and parameters holding one of the PAY_TYPE codes; it declares no
     * members and restricts no values by itself.
     */
    @interface PayTypeValue {
    }

    /**
     * Returns Alipay, then WeChat, plus balance as a third entry only when listBalance is true.
     * Names come from string resources through the application context, so no activity is needed.
     */
    public static List<PaymentMethodBean> buildPaymentMethods(boolean listBalance) {
        List<PaymentMethodBean> list = new ArrayList<>(3);
        list.add(new PaymentMethodBean(ContextHolder.getContext().getString(R.string.myself_payment_alipay), R.mipmap.zhifubaozhifu, PAY_TYPE_ALIPAY));
        list.add(new PaymentMethodBean(ContextHolder.getContext().getString(R.string.myself_payment_wechat), R.mipmap.weixinzhifu, PAY_TYPE_WECHAT));
        if (listBalance) {
            list.add(new PaymentMethodBean(ContextHolder.getContext().getString(R.string.myself_payment_balance), R.mipmap.yuezhifu, PAY_TYPE_BALANCE));
        }
        return list;
    }

    /**
     * Shows a loading dialog, sends the place-order request with the current token and unwraps the
     * response through ResponseHandler. On success the loading dialog closes before the result
     * dialog appears and payment starts; the result dialog is passed on so the SDK callbacks can
     * close it. On failure the error message is shown as a toast and logged.
     */
    @SuppressLint("CheckResult")
    public static void payOrder(final Activity activity, String goodsId, String goodsType, final String payType) {
        LoadDialog.show(activity);
        RetrofitManager.getInstance()
                .get(UserApi.class)
                .placeOrder(goodsId, goodsType, payType, GlobalTokenHolder.getToken())
                .map(ResponseHandler::<PlaceOrderResponse.DataBean>handleResponse)
                .compose(RxUtil.compose(activity))
                .subscribe(bean -> {
                    LoadDialog.dismiss();
                    // Shown before payment starts so that, once the user is back, its buttons can
                    // still query the order status if no SDK callback has closed it.
                    CommonConfirmDialog dialog = showPayResultDialog(activity, bean.order_id);
                    startPayment(activity, payType, bean, dialog);
                }, throwable -> {
                    LoadDialog.dismiss();
                    ToastUtil.show(activity, throwable.getMessage());
                    Timber.tag(TAG)
                            .e(throwable);
                });

    }

    /**
     * Builds and shows a confirmation dialog 80% as wide as the screen for the given order, and
     * returns it so the caller can close it later. Both buttons close it and query the order: the
     * check button passes showResult true, and the dismiss button passes false.
     */
    private static CommonConfirmDialog showPayResultDialog(Activity activity, final String orderId) {

        CommonConfirmDialog dialog = new CommonConfirmDialog.ConfirmDialogBuilder(activity)
                .setLayoutRes(R.layout.dialog_confirm)
                .setTitleViewId(R.id.tv_dialog_title)
                .setMessageViewId(R.id.tv_dialog_content)
                .setPositiveButtonId(R.id.tv_positive_button)
                .setNegativeButtonId(R.id.tv_negative_button)
                .setTitle(R.string.myself_payment_result_title)
                .setTitleColor(ContextCompat.getColor(activity, R.color.c_333333))
                .setTitleSize(16f)
                .setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_white_rounded_corner_dialog))
                .setPositiveText(activity.getString(R.string.myself_payment_result_check))
                .setPositiveBackgroundRes(R.color.white)
                .setPositiveTextColor(ContextCompat.getColor(activity, R.color.c_FF0628))
                .setPositiveTextSize(14f)
                .setNegativeText(activity.getString(R.string.myself_payment_result_dismiss))
                .setNegativeBackgroundRes(R.color.white)
                .setNegativeTextColor(ContextCompat.getColor(activity, R.color.c_666666))
                .setNegativeTextSize(14f)
                .setOnClickListener((dialog1, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog1.dismiss();
                            checkOrderStatus(activity, orderId, true);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog1.dismiss();
                            checkOrderStatus(activity, orderId, false);
                            break;
                        default:
                    }
                })
                .setWidthRatio(0.8f)
                .build();
        dialog.show();
        return dialog;
    }

    /**
     * Starts the SDK payment for payType "1" (Alipay) or "2" (WeChat) using the order data from
     * the server. Each listener closes the result dialog. Success triggers a status check with
     * showResult true, while cancel and error only show a toast. Any other payType, such as "3",
     * just closes the dialog.
     */
    private static void startPayment(final Activity activity, String payType, final PlaceOrderResponse.DataBean bean, final CommonConfirmDialog dialog) {
        switch (payType) {
            case "1":
                // init registers the listener on the singleton before pay is called with the order
                // string from pay_alipay.
                AliPayUtil.getInstance()
                        .init(activity, new IAliPayListener() {
                            @Override
                            public void onSuccess() {
                                dialog.dismiss();
                                checkOrderStatus(activity, bean.order_id, true);
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                                ToastUtil.show(activity, "用户中途取消");
                            }

                            @Override
                            public void onError(String errorMessage) {
                                Timber.tag(TAG)
                                        .e("payError: %s", errorMessage);
                                dialog.dismiss();
                                ToastUtil.show(activity, errorMessage);
                            }
                        });
                AliPayUtil.getInstance()
                        .pay(bean.pay_alipay);
                break;
            case "2":
                // WeChat needs the prepay fields in pay_wechat; when they are absent this case
                // starts nothing.
                if (bean.pay_wechat != null) {
                    WXPayUtil.getInstance()
                            .init(activity, "YOUR_WX_APP_ID", new IWXPayListener() {
                                @Override
                                public void onSuccess() {
                                    dialog.dismiss();
                                    checkOrderStatus(activity, bean.order_id, true);
                                }

                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                    ToastUtil.show(activity, "用户中途取消");
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    Timber.tag(TAG)
                                            .e("payError: %s", errorMessage);
                                    dialog.dismiss();
                                    ToastUtil.show(activity, "支付失败");
                                }
                            });
                    // Checked after init, so a missing WeChat app ends in a toast instead of a pay
                    // call.
                    boolean available = WXPayUtil.getInstance()
                            .isWXAppAvailable();
                    if (available) {
                        // Copies the server's prepay fields one to one into the SDK parameters;
                        // package_value maps to packageValue.
                        WXPayParams params = new WXPayParams();
                        params.appid = "YOUR_WX_APP_ID";
                        params.partnerid = bean.pay_wechat.partnerid;
                        params.prepayid = bean.pay_wechat.prepayid;
                        params.noncestr = bean.pay_wechat.noncestr;
                        params.timestamp = bean.pay_wechat.timestamp;
                        params.packageValue = bean.pay_wechat.package_value;
                        params.sign = bean.pay_wechat.sign;
                        WXPayUtil.getInstance()
                                .pay(params);
                    } else {
                        ToastUtil.show(activity, R.string.myself_payment_wechat_not_installed);
                    }
                }
                break;
            default:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Queries the server for the order's payment state. A successful response with data shows its
     * message and posts a sticky PayEvent: the paid flag is pay_status == 1, and showResult is
     * passed through. Because the event is sticky, a subscriber that registers later still
     * receives it. A null, unsuccessful or dataless response, or a request error, opens
     * PayResultActivity as a failure.
     */
    @SuppressLint("CheckResult")
    private static void checkOrderStatus(final Context context, final String orderId, final boolean showResult) {
        LoadDialog.show(context);
        RetrofitManager.getInstance()
                .get(UserApi.class)
                .checkOrder(orderId, GlobalTokenHolder.getToken())
                .compose(RxUtil.<CheckOrderResponse>compose(context))
                .subscribe(getApiResponseBaseResponse -> {
                    LoadDialog.dismiss();
                    if (getApiResponseBaseResponse != null) {
                        Timber.tag(TAG)
                                .e(JSONUtil.toJson(getApiResponseBaseResponse));
                        if (getApiResponseBaseResponse.isSuccessful() && getApiResponseBaseResponse.data != null) {
                            ToastUtil.show(context, getApiResponseBaseResponse.msg);
                            EventBus.getDefault()
                                    .postSticky(new PayEvent(orderId, getApiResponseBaseResponse.data.pay_status == 1, showResult));
                        } else {
                            PayResultActivity.start(context, false, null);
                        }
                    } else {
                        PayResultActivity.start(context, false, null);
                    }
                }, throwable -> {
                    Timber.tag(TAG)
                            .e(throwable);
                    // Dismissed on the error path as well, so the loading overlay does not stay up
                    // after a failed request.
                    LoadDialog.dismiss();
                    ToastUtil.show(context, throwable.getMessage());
                    PayResultActivity.start(context, false, null);
                });

    }

}
