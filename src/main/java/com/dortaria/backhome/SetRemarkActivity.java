/*
 * Lets the user type one piece of text, such as a remark, and returns it to the calling activity
 * as a RESULT_OK result under CONTENT_KEY. The caller starts it for a result and may pass a title,
 * starting content, hint, finish-button text, a digits-only flag and a Serializable listener that
 * can reject the input. onCreate reads these extras and falls back to a default title. initViews
 * then builds the title bar, whose right button checks and returns the text, and the clear icon
 * empties the field.
 */
package com.dortaria.backhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dortaria.backhome.util.LayoutTitleViewHelper;

import java.io.Serializable;

/**
 * 设置备注
 *
 * @see #start(Activity, String, String, String, String, OnClickFinishListener, int)
 */

public class SetRemarkActivity extends BaseAppActivity {
    public static final String CONTENT_KEY = "content";

    private String title;
    private String hint;
    private String finishText;
    private String content;
    private boolean onlyDigital;

    private EditText inputView;
    private View clearView;

    private OnClickFinishListener listener;

    /**
     * Leaves only_digital unset, so onCreate reads it as false and the field accepts normal text.
     */
    public static void start(Activity activity, String title, String content, String hint, String finishText, OnClickFinishListener listener, int requestCode) {
        Intent intent = new Intent(activity, SetRemarkActivity.class);
        intent.putExtra(CONTENT_KEY, content);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("finish_text", finishText);
        intent.putExtra("listener", listener);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity, String title, String content, String hint, String finishText, boolean onlyDigital, OnClickFinishListener listener, int requestCode) {
        Intent intent = new Intent(activity, SetRemarkActivity.class);
        intent.putExtra(CONTENT_KEY, content);
        intent.putExtra("title", title);
        intent.putExtra("hint", hint);
        intent.putExtra("finish_text", finishText);
        intent.putExtra("listener", listener);
        intent.putExtra("only_digital", onlyDigital);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_set_remark;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onlyDigital = getIntent().getBooleanExtra("only_digital", false);
        content = getIntent().getStringExtra(CONTENT_KEY);
        title = getIntent().getStringExtra("title");

        hint = getIntent().getStringExtra("hint");
        finishText = getIntent().getStringExtra("finish_text");
        // The listener travels inside the Intent, so it must be Serializable, which
        // OnClickFinishListener requires by extending it.
        listener = (OnClickFinishListener) getIntent().getSerializableExtra("listener");
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.set_remark_title);
        }
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, title, getString(R.string.common_str_save), new LayoutTitleViewHelper.SimpleCallbackAdapter() {
            @Override
            public void onClickRightView(View rightView) {
                // Empty input is refused with the hint shown as a toast. Otherwise the listener,
                // if any, may return an error message, and any non-empty message keeps the screen
                // open with focus on the field. Only input that passes both checks is sent back,
                // and the screen then closes.
                content = inputView.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    showShortToast(hint);
                    inputView.requestFocus();
                } else {
                    if (listener != null) {
                        String error = listener.onInputComplete(content);
                        if (!TextUtils.isEmpty(error)) {
                            showShortToast(error);
                            inputView.requestFocus();
                            return;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra(CONTENT_KEY, content);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        Button finishView = (Button) findViewById(R.id.btn_right);
        // finishText replaces the default save label only when it is non-empty.
        if (!TextUtils.isEmpty(finishText)) {
            finishView.setText(finishText);
        }
        finishView.setTextColor(getResources().getColor(R.color.c_FF0628));
        inputView = (EditText) findViewById(R.id.et_input);
        if (onlyDigital) {
            inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            inputView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // With no hint given, the title doubles as the hint, for example the default remark title.
        if (!TextUtils.isEmpty(hint)) {
            inputView.setHint(hint);
        } else {
            inputView.setHint(title);
        }
        if (!TextUtils.isEmpty(content)) {
            // Leading and trailing spaces of the passed content are trimmed before it is shown, so
            // the text returned on save can differ from what came in.
            inputView.setText(content.trim());
        }
        clearView = findViewById(R.id.iv_clear);
    }

    private void bindListeners() {
        clearView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The clear icon empties the field; other clicks go to the base class.
        if (v == clearView) {
            inputView.setText("");
        } else {
            super.onClick(v);
        }
    }

    /**
     * Return null or an empty string to accept the content, or a message to show it and reject the
     * input.
     */
    public interface OnClickFinishListener extends Serializable {
        String onInputComplete(String content);
    }
}
