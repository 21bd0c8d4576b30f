/*
 * Lets the user type a numeric password. Presses on NumberPasswordKeyboardView are forwarded into
 * PasswordView as characters, and deletes are forwarded as backspaces. When PasswordView reports a
 * full password, the activity shows it in a toast. The cancel button in the title bar finishes the
 * activity. initViews must find all three views before setListeners registers the activity as
 * their listener.
 */
package com.dortaria.backhome.security;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.security.widget.NumberPasswordKeyboardView;
import com.dortaria.backhome.security.widget.PasswordView;
import com.dortaria.backhome.util.LayoutTitleViewHelper;

public class SecurityPasswordSettingActivity extends BaseAppActivity implements NumberPasswordKeyboardView.OnKeyPressListener, PasswordView.OnPasswordInputCompleteCallback {
    private Button cancelButton;
    private TextView passwordTipView;
    private PasswordView passwordView;
    private NumberPasswordKeyboardView keyboardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.security_set_password));

        // The title layout's right button, btn_right, is reused as the cancel button: it is made
        // visible and relabelled here.
        cancelButton = (Button) findViewById(R.id.btn_right);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.common_str_cancel);

        passwordTipView = (TextView) findViewById(R.id.tv_password_tip);
        passwordView = (PasswordView) findViewById(R.id.password_view);
        keyboardView = (NumberPasswordKeyboardView) findViewById(R.id.password_keyboard);
    }

    private void setListeners() {
        cancelButton.setOnClickListener(this);
        passwordView.setCallback(this);
        keyboardView.setOnKeyPressListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the right title button is handled; clicks with any other id do nothing.
        if (v.getId() == R.id.btn_right) {
            finish();
        }
    }

    @Override
    public void onKeyPress(String inputKey) {
        // Each press delivers one key's text; PasswordView ignores it once all of its cells are
        // filled.
        passwordView.appendPasswordChar(inputKey);
    }

    @Override
    public void onDelete() {
        passwordView.backspace();
    }

    @Override
    public void onPasswordComplete(String password) {
        // PasswordView calls this when the typed length reaches its configured cell count.
        showShortToast(password);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_security_password_setting;
    }
}
