/*
 * Shows the outcome of a payment from the flag and price text in the launching intent, and offers
 * ways to leave. On success it shows the success icon and a red home button only. On failure it
 * shows the failure icon, a white home button, a retry button and a contact line whose last four
 * characters dial the service line. The home button closes every activity except MainActivity, and
 * retry closes only this page.
 */
package com.dortaria.backhome.myself.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.community.spannable.DynamicMovementMethod;
import com.dortaria.backhome.community.spannable.SpannableClickable;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.lib.base.MyActivityManager;
import com.dortaria.lib.base.util.IntentUtil;

public class PayResultActivity extends BaseAppActivity {
	private boolean paySuccess;
	private String price;

	private Button homeButton;
	private Button repayButton;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_pay_result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The flag defaults to false when missing; a price is required only on success, so a
		// failure page may come without one and then shows empty price text.
		paySuccess = intent.getBooleanExtra("pay_result", false);
		price = intent.getStringExtra("price");
		if (paySuccess && TextUtils.isEmpty(price)) {
			throw new IllegalArgumentException("price cannot be null or empty when payResult is true");
		}

		super.onCreate(savedInstanceState);

		initViews();
		setListeners();
	}

	private void initViews() {
		LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.myself_payment_result));
		// The title's back arrow is hidden, in line with the back key doing nothing.
		findViewById(R.id.iv_back).setVisibility(View.GONE);

		ImageView resultIcon = findViewById(R.id.iv_result);
		TextView resultView = findViewById(R.id.tv_result);
		TextView priceView = findViewById(R.id.tv_price);
		homeButton = findViewById(R.id.btn_home);
		repayButton = findViewById(R.id.btn_repay);
		TextView contactServiceView = findViewById(R.id.tv_contact_service);

		priceView.setText(price);

		if (paySuccess) {
			resultIcon.setImageResource(R.mipmap.chenggongicon);
			resultView.setText(R.string.myself_payment_success);

			homeButton.setBackgroundResource(R.drawable.selector_payment_result_bg_red);
			homeButton.setTextColor(ContextCompat.getColorStateList(this,
					R.color.selector_payment_result_text_white));
			homeButton.setVisibility(View.VISIBLE);
			repayButton.setVisibility(View.GONE);
			contactServiceView.setVisibility(View.GONE);
		} else {
			resultIcon.setImageResource(R.mipmap.shibaiicon);
			resultView.setText(R.string.myself_payment_check_failure);

			homeButton.setBackgroundResource(R.drawable.selector_payment_result_bg_white);
			homeButton.setTextColor(ContextCompat.getColorStateList(this,
					R.color.selector_payment_result_text_red));
			homeButton.setVisibility(View.VISIBLE);
			repayButton.setVisibility(View.VISIBLE);

			// the last four characters of the text are bold and dial the service line
			String contact = getString(R.string.myself_payment_contact_service_to_handle);
			// The contact text must have at least four characters; otherwise start is negative and
			// setSpan throws.
			int start = contact.length() - 4;
			int end = contact.length();
			int color = ContextCompat.getColor(this, R.color.c_151515);
			SpannableString spannableString = new SpannableString(contact);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new SpannableClickable(color) {
				@Override
				public void onClick(View widget) {
					IntentUtil.dialPhone(PayResultActivity.this,
							getString(R.string.setting_service_line_phone_number));
				}
			}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The movement method is needed for the clickable span to receive taps.
			contactServiceView.setMovementMethod(new DynamicMovementMethod(0));
			contactServiceView.setText(spannableString);
			contactServiceView.setVisibility(View.VISIBLE);
		}
	}

	private void setListeners() {
		homeButton.setOnClickListener(this);
		repayButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_home:
				MyActivityManager.getInstance().finishAllActivitiesExcept(MainActivity.class);
				break;
			case R.id.btn_repay:
				// Closes only this page, so the activity below it on the stack, such as the
				// PayActivity that started it, is shown again.
				finish();
				break;
			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * Empty, so the back key does nothing and the page is left only through its buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * The price must be non-empty when paySuccess is true, or onCreate throws.
	 */
	public static void start(Context context, boolean paySuccess, String price) {
		Intent intent = new Intent(context, PayResultActivity.class);
		intent.putExtra("pay_result", paySuccess);
		intent.putExtra("price", price);
		context.startActivity(intent);
	}

}
