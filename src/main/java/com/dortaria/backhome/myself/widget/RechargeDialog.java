/*
 * Shows a modal prompt for a recharge amount and reports the parsed value to an
 * OnRechargeListener. The constructor inflates the layout, wires the close icon and next button to
 * onClick, installs CashierInputFilter on the amount field and sizes the window. onShow then
 * focuses the field and raises the keyboard. Pressing next checks the text, closes the dialog and
 * only then calls the listener.
 */
package com.dortaria.backhome.myself.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dortaria.backhome.R;
import com.dortaria.lib.base.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RechargeDialog implements DialogInterface.OnShowListener, View.OnClickListener {

    private EditText amountInput;
    private Context context;
    private Dialog dialog;
    private OnRechargeListener listener;

    public RechargeDialog(Context context, OnRechargeListener listener) {
        this.context = context;
        this.listener = listener;

        dialog = new Dialog(context);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_recharge, null, false);

        view.findViewById(R.id.iv_close)
                .setOnClickListener(this);
        amountInput = (EditText) view.findViewById(R.id.et_input);
        // Limits typing to digits and one decimal point, with at most one digit after it.
        amountInput.setFilters(new InputFilter[]{new CashierInputFilter()});
        ((Button) view.findViewById(R.id.btn_next)).setOnClickListener(this);

        dialog.setContentView(view);
        dialog.setCancelable(true);
        // 点击弹窗之外的地方是否消失（默认点击之外的地方依旧是可以点击的）
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(this);

        Window window = dialog.getWindow();
        if (null != window) {
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // Width is 80% of the screen, truncated: a screen 1080 px wide gives 864 px.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = (int) (screenWidth * 0.8);
            window.setAttributes(params);

            // 清除该标志，使弹窗中的输入框可以弹出输入法
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    public void dismissDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * cancel runs the Dialog's cancel handling before dismissing, which dismissDialog skips.
     */
    public void cancelDialog() {
        if (dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismissDialog();
                break;
            case R.id.btn_next:
                submitAmount();
                break;
            default:
        }
    }

    /**
     * Empty text shows a warning and keeps the dialog open, and text that Float cannot parse shows
     * an error and also keeps it open. A valid amount, for example "12.5" giving 12.5f, closes the
     * dialog before the listener runs.
     */
    private void submitAmount() {
        String amountText = amountInput.getText()
                .toString();
        if (TextUtils.isEmpty(amountText)) {
            ToastUtil.show(context, R.string.myself_my_wallet_recharge_money_input_warn);
            return;
        }
        try {
            float amount = Float.parseFloat(amountText);
            dismissDialog();
            if (listener != null) {
                listener.onRecharge(amount);
            }
        } catch (NumberFormatException e) {
            ToastUtil.show(context, R.string.myself_my_wallet_recharge_money_input_error);
        }

    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Focus is taken here, after the window is shown. The keyboard request is posted 100 ms
        // later through a Handler on the calling thread's looper.
        amountInput.setFocusableInTouchMode(true);
        amountInput.requestFocus();
        // 延迟弹出软键盘
        new Handler().postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.showSoftInput(amountInput, 0);
            }
        }, 100);
    }


    /**
     * Rejects new text either by returning "" or by returning the replaced part of dest, which
     * leaves the field unchanged. Accepted input is returned as is.
     */
    static class CashierInputFilter implements InputFilter {
        private static final int DECIMAL_PLACES = 1;
        private static final int MAX_AMOUNT = Integer.MAX_VALUE;
        private static final String DECIMAL_POINT = ".";
        private static final String ZERO = "0";
        Pattern NUMBER_PATTERN = Pattern.compile("([0-9]|\\.)*");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String sourceText = source.toString();
            String destText = dest.toString();

            // An empty source is a deletion; returning empty lets it through.
            if (TextUtils.isEmpty(sourceText)) {
                return "";
            }

            Matcher matcher = NUMBER_PATTERN.matcher(source);
            if (destText.contains(DECIMAL_POINT)) {
                if (!matcher.matches()) {
                    return "";
                }
                // A second decimal point is refused once one exists.
                if (DECIMAL_POINT.equals(source.toString())) {
                    return "";
                }

                // Counts from the point to the edit end. With dest "12." and the caret at 3 the
                // length is 1, so "5" is accepted and gives "12.5". Typing again at 4 gives 2 > 1,
                // so the input is refused.
                int lengthAfterPoint = dend - destText.indexOf(DECIMAL_POINT);
                if (lengthAfterPoint > DECIMAL_PLACES) {
                    return dest.subSequence(dstart, dend);
                }
            } else {
                if (!matcher.matches()) {
                    return "";
                }
                // A leading point is refused. A lone "0" may only be followed by a point, so "0"
                // then "5" is blocked but "0." is allowed.
                if (DECIMAL_POINT.equals(source.toString()) && TextUtils.isEmpty(destText)) {
                    return "";
                }
                if (!DECIMAL_POINT.equals(source.toString()) && ZERO.equals(destText)) {
                    return "";
                }
            }

            // Parses the current text with the new text appended. "2147483647" plus "1" exceeds
            // MAX_AMOUNT and is refused, as is anything that does not parse.
            try {
                if (Double.parseDouble(destText + sourceText) > MAX_AMOUNT) {
                    return dest.subSequence(dstart, dend);
                }
            } catch (NumberFormatException e) {
                return dest.subSequence(dstart, dend);
            }


            // The typed text replaces any selected range.
            return sourceText;
        }

    }


    /**
     * Receives the entered amount after the dialog has closed.
     */
    public interface OnRechargeListener {
        void onRecharge(float amount);
    }

}
