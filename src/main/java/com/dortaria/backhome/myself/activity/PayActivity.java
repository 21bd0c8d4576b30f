/*
 * Runs the payment screen for one function bought for one baby: it loads the function's details,
 * shows a summary list and a list of payment methods, and places the order for the chosen method.
 * onCreate checks the function id and baby extras and registers with EventBus. loadPayInfo then
 * fills paymentMethods locally and fetches the details, and showFunction stores them in function
 * and fills the price texts and paymentItems before refreshLists binds both RecyclerViews. Picking
 * a row sets selectedMethod, which the method adapter reads to draw the selection mark, and the
 * pay button passes the matching type code to PaymentUtil.payOrder. The outcome comes back as a
 * PayEvent in onPayResult, and leaving by back goes through a confirmation dialog.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.FunctionItem;
import com.dortaria.backhome.myself.pay.PaymentMethodBean;
import com.dortaria.backhome.myself.pay.PaymentUtil;
import com.dortaria.backhome.payment.alipay.AliPayUtil;
import com.dortaria.backhome.payment.event.PayEvent;
import com.dortaria.backhome.payment.wxpay.WXPayUtil;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.OptionView;
import com.dortaria.backhome.widget.decoration.LinearItemDecoration;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.MyActivityManager;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.util.DensityUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class PayActivity extends BaseAppActivity {
	private static final String TAG = "PayActivity";

	private TextView totalMoneyView;
	private RecyclerView paymentListView;
	private RecyclerView methodListView;
	private Button payButton;
	private ImageView backButton;
	private View protocolView;

	private CommonRecyclerViewAdapter<PaymentMethodBean> methodAdapter;
	/**
	 * Null until the user picks a row; the pay button refuses to pay while it is null, and the
	 * method adapter compares each row with it through equals.
	 */
	private PaymentMethodBean selectedMethod;  // 1, 2, 3
	private CommonRecyclerViewAdapter<Pair<String, String>> paymentListAdapter;

	/**
	 * Currency format for Locale.CHINA with at least two fraction digits, so 9.9 shows as 9.90
	 * after the currency symbol.
	 */
	private NumberFormat moneyFormat;

	private Pair<Integer, String> baby;  // id, name
	/**
	 * Details from getPackageDetail; null until that request returns data, and read by both
	 * balance checks.
	 */
	private FunctionItem function;
	/**
	 * Compared with function.price_actual to decide whether the balance row can be chosen.
	 */
	private float balance;

	private String functionId;
	/**
	 * Methods from PaymentUtil.buildPaymentMethods, shared by the method adapter and the touch
	 * listener, which indexes it by adapter position.
	 */
	private final List<PaymentMethodBean> paymentMethods = new ArrayList<>(3);
	/**
	 * Label and value pairs for the summary list: the baby row followed by the function and price
	 * row.
	 */
	private final List<Pair<String, String>> paymentItems = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// All three extras are required and are checked before super.onCreate, so a bad launch
		// throws before any base setup.
		String functionId = intent.getStringExtra("function_id");
		if (TextUtils.isEmpty(functionId)) {
			throw new IllegalArgumentException("functionId cannot be null or empty");
		}
		this.functionId = functionId;

		int babyId = intent.getIntExtra("baby_id", 0);
		if (babyId <= 0) {
			throw new IllegalArgumentException("babyId cannot is illegal");
		}

		String babyName = intent.getStringExtra("baby_name");
		if (TextUtils.isEmpty(babyName)) {
			throw new IllegalArgumentException("babyName cannot be null or empty");
		}

		baby = Pair.create(babyId, babyName);

		super.onCreate(savedInstanceState);

		// Registered from here until onDestroy; because onPayResult is a sticky subscriber,
		// EventBus also delivers a sticky PayEvent already posted at registration.
		EventBus.getDefault().register(this);

		initViews();
		setListeners();
		loadPayInfo();
	}

	@Override
	protected void onDestroy() {
		// The payment helper singletons are released and the EventBus subscription removed before
		// the base class is destroyed.
		WXPayUtil.getInstance().release();
		AliPayUtil.getInstance().release();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_pay;
	}

	private void initViews() {
		LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.myself_payment));

		backButton = findViewById(R.id.iv_back);

		totalMoneyView = findViewById(R.id.tv_total_money);
		moneyFormat = NumberFormat.getCurrencyInstance(Locale.CHINA);
		moneyFormat.setMinimumFractionDigits(2);

		paymentListView = findViewById(R.id.rv_payment_list);
		paymentListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		paymentListView.addItemDecoration(new LinearItemDecoration(0, DensityUtil.dp2px(this, 0.5F),
				ContextCompat.getColor(this, R.color.c_EEEEEE)));

		methodListView = findViewById(R.id.rv_payment_methods);
		methodListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		methodListView.addItemDecoration(new LinearItemDecoration(0, DensityUtil.dp2px(this, 0.5F),
				ContextCompat.getColor(this, R.color.c_EEEEEE)));

		payButton = findViewById(R.id.btn_pay);

		protocolView = findViewById(R.id.tv_protocol);
	}

	private void setListeners() {
		backButton.setOnClickListener(this);

		// One touch listener serves the whole list; the touched row's adapter position indexes
		// paymentMethods.
		methodListView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(methodListView) {
			@Override
			public void onItemClick(RecyclerView.ViewHolder vh) {
				int position = vh.getAdapterPosition();
				PaymentMethodBean selectValue = paymentMethods.get(position);
				// balance payment can only be chosen when the balance covers the price
				if (selectValue.payType == PaymentUtil.PAY_TYPE_BALANCE && balance < function.price_actual) {
					return;
				}
				selectedMethod = selectValue;
				// Every row is redrawn so the earlier choice loses its mark.
				methodAdapter.notifyDataSetChanged();
			}

			@Override
			public void onItemLongClick(RecyclerView.ViewHolder vh) {
			}
		});
		payButton.setOnClickListener(this);
		protocolView.setOnClickListener(this);
	}

	@SuppressLint("CheckResult")
	private void loadPayInfo() {
		LoadDialog.show(this);

		// The method list is built locally before the request, so it is present even if the detail
		// request fails; this appends, and it runs once from onCreate.
		paymentMethods.addAll(PaymentUtil.buildPaymentMethods(false));

		RetrofitManager.getInstance().get(UserApi.class).getPackageDetail(String.valueOf(baby.first), functionId, GlobalTokenHolder.getToken())
				.map(ResponseHandler::handleResponse)
				.compose(RxUtil.compose(this)).subscribe((Consumer<FunctionItem>) data -> {
			// The dialog is dismissed on both the success and the error path.
			LoadDialog.dismiss();

			showFunction(data);
		}, throwable -> {
			Timber.tag(TAG).e(throwable);

			LoadDialog.dismiss();

			showShortToast(throwable.getMessage());
		});
	}

	private void showFunction(FunctionItem data) {
		// With null data the texts and summary stay empty, but both lists are still bound.
		if (data != null) {
			// The total and the button use price_actual, while the summary row shows data.price,
			// so with price 19.9 and price_actual 9.9 the row reads 19.90 and the button 9.90.
			totalMoneyView.setText(moneyFormat.format(data.price_actual));
			payButton.setText(TextUtils.concat(getString(R.string.myself_payment_confirm), moneyFormat.format(data.price_actual)));

			function = data;

			paymentItems.clear();
			paymentItems.add(Pair.create(getString(R.string.myself_payment_choose_baby), baby.second));
			paymentItems.add(Pair.create(data.name, moneyFormat.format(data.price)));
		}

		refreshLists();
	}

	private void refreshLists() {
		// Each adapter is created on the first call over its shared list; later calls only notify
		// it.
		if (paymentListAdapter == null) {
			paymentListAdapter = new CommonRecyclerViewAdapter<Pair<String, String>>(this,
					R.layout.item_payment_list, paymentItems) {
				@Override
				protected void convert(CommonRecyclerViewHolder holder, Pair<String, String> item, int position) {
					holder.setText(R.id.tv_payment_item_name, item.first);
					holder.setText(R.id.tv_payment_item_money, item.second);
				}
			};

			paymentListView.setAdapter(paymentListAdapter);
		} else {
			paymentListAdapter.notifyDataSetChanged();
		}

		if (methodAdapter == null) {
			methodAdapter = new CommonRecyclerViewAdapter<PaymentMethodBean>(this,
					R.layout.item_payment_method, paymentMethods) {
				@Override
				protected void convert(CommonRecyclerViewHolder holder, PaymentMethodBean item, int position) {
					OptionView methodView = holder.getView(R.id.option_payment_method);
					methodView.setText(item.name);
					methodView.setLeftIconResId(item.iconRes);

					// Every row first gets the selected or unselected mark by comparing it with
					// selectedMethod.
					if (selectedMethod != null && selectedMethod.equals(item)) {
						methodView.setRightIconResId(R.mipmap.xy_xuandinghong);
					} else {
						methodView.setRightIconResId(R.mipmap.xy_xuandinghui);
					}

					// The balance row is then overridden: with balance 5 and price_actual 9.9 it
					// shows the not-enough text and drops the right icon, otherwise it hides that
					// text and sets the mark again.
					if (item.payType == PaymentUtil.PAY_TYPE_BALANCE) {
						if (balance < function.price_actual) {
							holder.setVisible(R.id.tv_money_not_enough, true);
							methodView.setRightIconResId(0);
						} else {
							holder.setVisible(R.id.tv_money_not_enough, false);

							if (selectedMethod != null && selectedMethod.equals(item)) {
								methodView.setRightIconResId(R.mipmap.xy_xuandinghong);
							} else {
								methodView.setRightIconResId(R.mipmap.xy_xuandinghui);
							}
						}
					}
				}
			};
			methodListView.setAdapter(methodAdapter);
		} else {
			methodAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				onBackPressed();
				break;
			case R.id.tv_protocol:
				// The protocol page opens in WebViewActivity with progress, page title and reload
				// turned on and history navigation turned off.
				WebViewParameter parameter = new WebViewParameter();
				parameter.showProgress = true;
				parameter.showWebPageTitle = true;
				parameter.reloadable = true;
				parameter.canHistoryGoBackOrForward = false;
				parameter.url = getString(R.string.app_user_protocol_url);
				WebViewActivity.showActivity(this, parameter);
				break;
			case R.id.btn_pay:
				// An order is placed only after a method is chosen; otherwise a tip is shown.
				if (selectedMethod == null) {
					showShortToast(R.string.myself_payment_method_tip);
				} else {
					pay();
				}
				break;
			default:
				// Any other id is handed to the base class.
				super.onClick(v);
				break;
		}
	}

	private void pay() {
		// Maps the chosen method to the code sent to the server: Alipay gives "1", WeChat gives
		// "2". Any other type leaves payType null, and no order is placed.
		String payType = null;
		switch (selectedMethod.payType) {
			case PaymentUtil.PAY_TYPE_ALIPAY:
				payType = "1";
				break;
			case PaymentUtil.PAY_TYPE_WECHAT:
				payType = "2";
				break;
		}
		if (payType != null) {
			// The baby id goes out as a string together with the function id and the type code.
			PaymentUtil.payOrder(this, String.valueOf(baby.first), functionId, payType);
		}
	}

	/**
	 * An event that asks for the result opens the result page with its success flag and the
	 * displayed total text. Otherwise a successful event closes every activity except MainActivity.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onPayResult(PayEvent event) {
		if (event.showResult) {
			PayResultActivity.start(this, event.success, totalMoneyView.getText().toString());
		} else if (event.success) {
			MyActivityManager.getInstance().finishAllActivitiesExcept(MainActivity.class);
		}
	}

	@Override
	public void onBackPressed() {
		// Both the back key and the back arrow end up here, and the page closes only if the user
		// confirms in this dialog.
		new CommonConfirmDialog.ConfirmDialogBuilder(this)
				.setLayoutRes(R.layout.dialog_confirm)
				.setTitleViewId(R.id.tv_dialog_title)
				.setMessageViewId(R.id.tv_dialog_content)
				.setPositiveButtonId(R.id.tv_positive_button)
				.setNegativeButtonId(R.id.tv_negative_button)
				.setTitle(R.string.myself_payment_cancel_confirm)
				.setTitleColor(ContextCompat.getColor(this, R.color.c_333333))
				.setTitleSize(16.0F)
				.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_white_rounded_corner_dialog))
				.setPositiveText(getString(R.string.myself_payment_no))
				.setPositiveBackgroundRes(R.color.white)
				.setPositiveTextColor(ContextCompat.getColor(this, R.color.c_FF0628))
				.setPositiveTextSize(14.0F)
				.setNegativeText(getString(R.string.myself_payment_yes))
				.setNegativeBackgroundRes(R.color.white)
				.setNegativeTextColor(ContextCompat.getColor(this, R.color.c_666666))
				.setNegativeTextSize(14.0F)
				.setOnClickListener((dialog, buttonIndex) -> {
					switch (buttonIndex) {
						// The positive button, labelled with myself_payment_no, only closes the
						// dialog; the negative one, labelled with myself_payment_yes, closes it
						// and runs the default back handling, which finishes the page.
						case -1:
							dialog.dismiss();
							break;
						case -2:
							dialog.dismiss();
							super.onBackPressed();
							break;
						default:
							break;
					}
				}).setWidthRatio(0.8f)
				.build().show();
	}

	/**
	 * Launcher; functionId and babyName must be non-empty and babyId positive, or onCreate throws.
	 */
	public static void start(Context context, String functionId, int babyId, String babyName) {
		Intent intent = new Intent(context, PayActivity.class);
		intent.putExtra("function_id", functionId);
		intent.putExtra("baby_id", babyId);
		intent.putExtra("baby_name", babyName);
		context.startActivity(intent);
	}

}
