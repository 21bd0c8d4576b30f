/*
 * Detail screen for one wallet transaction. The launching Intent must carry non-empty
 * "function_id" and "title" extras, as start builds them, or onCreate throws
 * IllegalArgumentException before super.onCreate. It then fetches the item for that ID with the
 * global token, shows a loading dialog until the request ends, and binds the result. Type "1"
 * shows the payment type, and any other type shows the description and baby name. Tapping the
 * doubt view opens a confirm dialog whose positive button dials the service line; other clicks go
 * to the base class.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.TradingItemResponse;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.util.IntentUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import timber.log.Timber;

public class BalanceDetailsActivity extends BaseAppActivity {

    private static final String TAG = "BalanceDetailsActivity";

    private TextView nameView;
    private TextView moneyView;
    private TextView stateView;
    private TextView descView;
    private TextView babyNameView;
    private TextView paymentTypeView;
    private TextView createTimeView;
    private TextView orderNumberView;
    private View doubtView;

    /**
     * Both come from Intent extras checked in onCreate; functionId is sent to getTradingItem, and
     * title, not a server field, is shown as the name.
     */
    private String functionId;
    private String title;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_balance_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and checked before super.onCreate, so a bad launch fails before any
        // base-class setup runs.
        functionId = getIntent().getStringExtra("function_id");
        if (TextUtils.isEmpty(functionId)) {
            throw new IllegalArgumentException("functionId cannot be null or empty");
        }

        title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("title cannot be null or empty");
        }

        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
        // Must follow initViews, since bindDetails writes into the views found there.
        loadDetails();
    }

    private void initViews() {
        // Screen title from resources, separate from the transaction title passed in the Intent.
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.myself_my_wallet_balance_list_details));
        nameView = (TextView) findViewById(R.id.tv_name);
        moneyView = (TextView) findViewById(R.id.tv_money);
        stateView = (TextView) findViewById(R.id.tv_state);
        descView = (TextView) findViewById(R.id.tv_desc);
        babyNameView = (TextView) findViewById(R.id.tv_baby_name);
        paymentTypeView = (TextView) findViewById(R.id.tv_payment_type);
        createTimeView = (TextView) findViewById(R.id.tv_create_time);
        orderNumberView = (TextView) findViewById(R.id.tv_order_number);
        doubtView = findViewById(R.id.tv_doubt);
    }

    private void setListeners() {
        // Clicks reach this class's onClick, which handles doubtView itself and passes every other
        // view to BaseAppActivity.
        doubtView.setOnClickListener(this);
    }

    @SuppressLint("CheckResult")
    private void loadDetails() {
        // Dismissed in both consumers, whether the request succeeds or fails.
        LoadDialog.show(this);
        RetrofitManager.getInstance()
                .get(UserApi.class)
                .getTradingItem(functionId, GlobalTokenHolder.getToken())
                .map((Function<BaseResponse<TradingItemResponse.DataBean>, TradingItemResponse.DataBean>) ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe((Consumer<TradingItemResponse.DataBean>) bean -> {
                    LoadDialog.dismiss();
                    bindDetails(bean);
                }, (Consumer<Throwable>) e -> {
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                    Timber.tag(TAG).e(e);
                });
    }

    private void bindDetails(TradingItemResponse.DataBean bean) {
        // A bean without items binds nothing and shows the network-error toast, leaving the
        // layout's default texts.
        if (bean.items != null) {
            TradingItemResponse.DataBean.DetailBean details = bean.items;
            nameView.setText(title);
            moneyView.setText(details.price);
            // Always the fixed success text, whatever the server returns.
            stateView.setText("交易成功");
            descView.setText(details.shop_desc);
            // Type "1" hides the description and baby-name rows and shows the payment type; any
            // other type, null included, does the reverse. Each parent is toggled so the whole row
            // hides, not only the text.
            if (TextUtils.equals("1", bean.type)) {
                ((View) descView.getParent()).setVisibility(View.GONE);
                ((View) paymentTypeView.getParent()).setVisibility(View.VISIBLE);
                paymentTypeView.setText(details.pay_type);
                ((View) babyNameView.getParent()).setVisibility(View.GONE);
            } else {
                ((View) descView.getParent()).setVisibility(View.VISIBLE);
                ((View) paymentTypeView.getParent()).setVisibility(View.GONE);
                ((View) babyNameView.getParent()).setVisibility(View.VISIBLE);
                babyNameView.setText(details.baby_name);
            }
            createTimeView.setText(details.create_time);
            orderNumberView.setText(details.order_id);
        } else {
            showShortToast(R.string.common_str_network_error);
        }
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the view found in initViews.
        if (v == doubtView) {
            new CommonConfirmDialog.ConfirmDialogBuilder(this)
                    .setLayoutRes(R.layout.dialog_confirm)
                    .setTitleViewId(R.id.tv_dialog_title)
                    .setMessageViewId(R.id.tv_dialog_content)
                    .setPositiveButtonId(R.id.tv_positive_button)
                    .setNegativeButtonId(R.id.tv_negative_button)
                    .setTitle(R.string.myself_my_wallet_balance_list_details_doubt_contact_us)
                    .setTitleColor(getResources().getColor(R.color.c_333333))
                    .setTitleSize(20.0F)
                    .setMessage(R.string.myself_my_wallet_balance_list_details_doubt_message)
                    .setMessageSize(16.0F)
                    .setMessageColor(getResources().getColor(R.color.c_999999))
                    .setBackground(getResources().getDrawable(R.drawable.bg_white_rounded_corner_dialog))
                    .setPositiveText(getString(R.string.myself_my_wallet_balance_list_details_doubt_contact_us))
                    .setPositiveBackgroundRes(R.color.white)
                    .setPositiveTextColor(getResources().getColor(R.color.c_FF0628))
                    .setPositiveTextSize(14.0F)
                    .setNegativeText(getString(R.string.common_str_cancel))
                    .setNegativeBackgroundRes(R.color.white)
                    .setNegativeTextColor(getResources().getColor(R.color.c_999999))
                    .setNegativeTextSize(14.0F)
                    .setOnClickListener((dialog, which) -> {
                        // Both buttons dismiss the dialog; the positive one then dials the
                        // service-line number from resources.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                IntentUtil.dialPhone(this, getString(R.string.setting_service_line_phone_number));
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    })
                    .setWidthRatio(0.8f)
                    .build()
                    .show();

        } else {
            // Any other view is handled by BaseAppActivity.
            super.onClick(v);
        }
    }

    /**
     * Puts in the two extras that onCreate requires, so null or empty values make the new activity
     * throw. No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity.
     */
    public static void start(Context context, @NonNull String functionId, @NonNull String title) {
        Intent intent = new Intent(context, BalanceDetailsActivity.class);
        intent.putExtra("function_id", functionId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

}
