/*
 * Lets the signed-in user change their password through two input fields and a submit button, with
 * an eye toggle beside each field that switches it between masked and plain text. onCreate binds
 * the views and registers this activity for their clicks. onClick then either flips one field's
 * visibility state or validates both inputs and passes them to submitChangePassword. That method
 * posts both passwords with the stored token and shows a loading dialog while the request runs. On
 * success it clears the saved user data and opens the login screen in a cleared task.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.LoadDialog;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ModifyPasswordActivity extends BaseAppActivity {

    private static final String TAG = "ModifyPasswordActivity";

    private EditText            oldPasswordInput;
    private ImageView           oldDisplayToggle;
    private EditText            newPasswordInput;
    private ImageView           newDisplayToggle;
    private Button              submitButton;

    /**
     * Both flags start false, which matches fields that begin masked. Each toggle click flips its
     * flag, icon and transformation together, so the three stay in step.
     */
    private boolean oldPasswordVisible;
    private boolean newPasswordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modify_password;
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.setting_change_password));
        oldPasswordInput = findViewById(R.id.et_old_password);
        oldDisplayToggle = findViewById(R.id.iv_old_display);
        newPasswordInput = findViewById(R.id.et_new_password);
        newDisplayToggle = findViewById(R.id.iv_new_display);
        submitButton = findViewById(R.id.btn_submit);
    }

    private void setListeners() {
        oldDisplayToggle.setOnClickListener(this);
        newDisplayToggle.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first. The switch then handles only the three views
        // registered in setListeners.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_old_display:
                // A visible field goes back to PasswordTransformationMethod, which masks each
                // character. A hidden field gets HideReturnsTransformationMethod, which shows the
                // text as typed.
                if (oldPasswordVisible) {
                    oldDisplayToggle.setBackgroundResource(R.mipmap.yincangmima);
                    oldPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    oldPasswordVisible = false;
                } else {
                    oldDisplayToggle.setBackgroundResource(R.mipmap.chakanmima);
                    oldPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    oldPasswordVisible = true;
                }
                break;
            case R.id.iv_new_display:
                if (newPasswordVisible) {
                    newDisplayToggle.setBackgroundResource(R.mipmap.yincangmima);
                    newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordVisible = false;
                } else {
                    newDisplayToggle.setBackgroundResource(R.mipmap.chakanmima);
                    newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPasswordVisible = true;
                }
                break;
            case R.id.btn_submit:
                // Checks run in order and stop at the first failure: old password empty, new
                // password empty, then new length outside 6 to 20 inclusive. So a new password of
                // 5 or 21 characters is refused, while 6 and 20 pass. The old password gets no
                // length check.
                String oldPassword = oldPasswordInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                if (TextUtils.isEmpty(oldPassword)) {
                    showShortToast(R.string.password_old_empty_error);
                    return;
                }
                if (TextUtils.isEmpty(newPassword)) {
                    showShortToast(R.string.password_new_empty_error);
                    return;
                }
                if (newPassword.length() < 6 || newPassword.length() > 20) {
                    showShortToast(getString(R.string.password_length_range, 6, 20));
                    return;
                }
                submitChangePassword(oldPassword, newPassword);
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void submitChangePassword(String oldPassword, String newPassword) {
        // The request sends the current password under oldPassword and the replacement under
        // password. The map is sized for exactly these two entries.
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("oldPassword", oldPassword);
        params.put("password", newPassword);

        // The dialog opened here is closed in both the success and the error callback, so either
        // outcome of the request removes it.
        LoadDialog.show(this);

        RetrofitManager.getInstance()
                .get(UserApi.class)
                .modifyPassword(GlobalTokenHolder.getToken(), params)
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(o -> {
                    LoadDialog.dismiss();
                    showShortToast("修改成功");
                    // Saved user data is cleared before leaving, so the login screen is reached
                    // with nothing stored from this session.
                    UserUtil.clearAllUserInfo();
                    Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
                    // NEW_TASK combined with CLEAR_TASK removes every activity in the current
                    // task. Login becomes the only screen, so Back cannot return here or to any
                    // earlier page, and finish() closes this instance as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }
}
