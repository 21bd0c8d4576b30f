/*
 * Serves both account registration and password reset from one screen, chosen by the integer
 * "type" extra read in onCreate. Clicks on the clear, get-code, show-password, submit and protocol
 * views all arrive at onClick. onClick validates the form fields and, on a failure, shakes the row
 * at fault. A valid get-code click calls requestSmsCode and starts countdownTask on the shared
 * handler, which reposts itself each second until it re-enables the button. A valid submit calls
 * submitForm, which posts phone, password and code through Retrofit and RxJava and closes the
 * screen on success, and onDestroy removes any pending countdown post.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.exception.ApiAccessException;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.RegisterResponse;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.MD5Util;
import com.dortaria.lib.base.util.PatternUtil;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * 功能描述：注册和忘记密码公用的页面
 */

public class RegisterAndForgetActivity extends BaseAppActivity implements TextWatcher{

    private static final String TAG = "RegisterAndForget" ;
    /**
     * Request kinds passed to submitForm; they are not the actionType values, where 1 means
     * register and 0 means reset, so onClick maps one to the other.
     */
    private static final int TYPE_REGISTER = 1;             //注册
    private static final int TYPE_RESET_PASSWORD = 2;       //重置密码

    private RelativeLayout phoneLayout;                     //手机号所在的布局
    private EditText phoneEdit;                             //手机号编辑框
    private ImageView clearPhoneView;                       //清除手机号图标
    private RelativeLayout codeLayout;                      //验证码所在的布局
    private EditText codeEdit;                              //输入验证码编辑框
    private Button getCodeButton;                           //获取验证码的按钮
    private RelativeLayout passwordLayout;                  //密码所在的布局
    private EditText passwordEdit;                          //密码编辑框
    private ImageView displayPasswordView;                  //显示密码图标
    private Button commitButton;                            //提交表单按钮
    private TextView protocolView;                          //用户协议
    /**
     * Created in onCreate; countdownTask is posted on it, so it must exist before any get-code
     * click and is cleared of that task in onDestroy.
     */
    private Handler handler;
    /**
     * Loaded once in onCreate and reused on whichever row failed validation.
     */
    private Animation shakeAnimation;

    private boolean isPasswordVisible = false;              //密码是否以明文显示，默认不显示。
    /**
     * Shown and then decremented on each tick; put back to 60 when the countdown ends so the next
     * request starts from 60 again.
     */
    private int countdownSeconds = 60;                      //获取验证码的倒计时时间（60秒）
    private Runnable countdownTask = new Runnable() {       //获取验证码的按钮倒计时任务。
        @Override
        public void run() {
            // Trace: the first run shows "60S" and leaves 59, and the sixtieth run shows "1S" and
            // leaves 0. The sixty-first run, about 60 seconds after the click, finds 0 and
            // restores the button's state, background and text.
            if (countdownSeconds < 1) {
                getCodeButton.setEnabled(true);
                getCodeButton.setBackgroundResource(R.drawable.shape_login_btn_default);
                getCodeButton.setText(getResources().getString(R.string.get_code));
                countdownSeconds = 60;
            } else {
                // Reposts before changing the text, so the chain keeps going until the value drops
                // below 1; because the button stays disabled meanwhile, a second chain cannot be
                // started by another click.
                handler.postDelayed(countdownTask, 1000);
                getCodeButton.setText(TextUtils.concat(String.valueOf(countdownSeconds--), "S"));
            }
        }
    };

    /**
     * Read from the "type" extra with 0 as default. initViews and onClick treat every value other
     * than 0 as registration, while requestSmsCode sends a request only for 0 or 1.
     */
    private int actionType = 0;                             //当前操作的类型：0为忘记密码，1为注册

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_regist_and_forget;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_animation);

        // 接收Intent传递的数据
        actionType = getIntent().getIntExtra("type", 0);
        // 初始化视图控件
        initViews();
        // 绑定控件监听事件
        bindListeners();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        phoneLayout = findViewById(R.id.rl_phone);
        phoneEdit = findViewById(R.id.et_phone);
        clearPhoneView = findViewById(R.id.iv_clear_phone);
        codeLayout = findViewById(R.id.rl_code);
        codeEdit = findViewById(R.id.et_code);
        getCodeButton = findViewById(R.id.btn_code);
        passwordLayout = findViewById(R.id.rl_password);
        passwordEdit = findViewById(R.id.et_password);
        displayPasswordView = findViewById(R.id.iv_display_password);
        commitButton = findViewById(R.id.btn_commit);
        LinearLayout protocolLayout = findViewById(R.id.ll_protocol);
        protocolView = findViewById(R.id.tv_protocol);
        String actionTitle;
        // Reset mode swaps the password hint and button text to reset wording and hides the
        // protocol row; INVISIBLE keeps the row's space so the layout does not shift. Registration
        // keeps the layout's own texts.
        if(actionType == 0){
            actionTitle = getString(R.string.forget_psw);
            passwordEdit.setHint(getResources().getString(R.string.newpsw_hint));
            commitButton.setText(getResources().getString(R.string.complete_btn));
            protocolLayout.setVisibility(View.INVISIBLE);
        }else{
            actionTitle = getString(R.string.register);
        }
        LayoutTitleViewHelper.handleSimpleTitleView(this, actionTitle);
    }

    /**
     * 绑定视图控件的监听器
     */
    private void bindListeners() {
        // All five clickable views are routed to this activity's onClick, and the phone field's
        // watcher callbacks drive the clear icon.
        clearPhoneView.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        displayPasswordView.setOnClickListener(this);
        protocolView.setOnClickListener(this);
        phoneEdit.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The three field texts are read for every click, including clicks that use none of them.
        String phoneNumber = phoneEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String code = codeEdit.getText().toString();
        switch (v.getId()) {
            case R.id.iv_clear_phone:
                phoneEdit.setText("");
                break;
            case R.id.btn_code:
                // Empty is checked before the pattern so the user sees the prompt to enter a
                // number rather than the prompt to correct one.
                if (TextUtils.isEmpty(phoneNumber)) {
                    showShortToast(R.string.phone_hint);
                    phoneLayout.startAnimation(shakeAnimation);
                    return;
                } else if (!PatternUtil.isPhoneNumber(phoneNumber)) {
                    showShortToast(R.string.phone_input_correct);
                    phoneLayout.startAnimation(shakeAnimation);
                    return;
                }
                //向服务器请求消息验证码
                requestSmsCode(phoneNumber);
                // The button is disabled and restyled as soon as the request is sent, not when it
                // succeeds, so a failed request still waits out the full countdown.
                getCodeButton.setEnabled(false);
                getCodeButton.setBackgroundResource(R.drawable.shape_login_btn_focus);
                // A delay of 0 runs the first tick on the handler's next turn, so "60S" appears at
                // once.
                handler.postDelayed(countdownTask, 0);
                break;
            case R.id.iv_display_password:
                if (isPasswordVisible) {//已经可见，点击设置不可见。密码从明文状态切换到暗文状态
                    displayPasswordView.setBackgroundResource(R.mipmap.login_mima_biyan);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isPasswordVisible = false;
                } else {
                    displayPasswordView.setBackgroundResource(R.mipmap.login_mima_zhengyan);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    isPasswordVisible = true;
                }

                break;
            case R.id.btn_commit:
                // Submit checks run phone, then code, then password; the first failure shows its
                // toast, shakes its own row and ends the click.
                if (TextUtils.isEmpty(phoneNumber)) {
                    showShortToast(R.string.phone_hint);
                    phoneLayout.startAnimation(shakeAnimation);
                    return;
                }else if(!PatternUtil.isPhoneNumber(phoneNumber)){
                    showShortToast(R.string.phone_input_correct);
                    phoneLayout.startAnimation(shakeAnimation);
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    showShortToast(R.string.code_hint);
                    codeLayout.startAnimation(shakeAnimation);
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showShortToast(R.string.psw_hint);
                    passwordLayout.startAnimation(shakeAnimation);
                    return;
                }
                int pswLength = password.length();
                // The range is inclusive: 5 characters are rejected, 6 and 20 pass, 21 is
                // rejected, and the same 6 and 20 fill the message's two placeholders.
                if (pswLength < 6 || pswLength > 20) {
                    showShortToast(getString(R.string.psw_length_range, 6, 20));
                    passwordLayout.startAnimation(shakeAnimation);
                    return;
                }
                // Maps the screen mode to the request kind: actionType 0 sends
                // TYPE_RESET_PASSWORD, anything else TYPE_REGISTER.
                if (actionType == 0) {
                    submitForm(phoneNumber, password, code, TYPE_RESET_PASSWORD);
                } else {
                    submitForm(phoneNumber, password, code, TYPE_REGISTER);
                }
                break;
            case R.id.tv_protocol:
                // Opens the user agreement page in the in-app web screen with progress bar, page
                // title and reload, but without back or forward through history.
                WebViewParameter parameter = new WebViewParameter();
                parameter.showProgress = true;
                parameter.showWebPageTitle = true;
                parameter.reloadable = true;
                parameter.canHistoryGoBackOrForward = false;
                parameter.url = getString(R.string.app_user_protocol_url);
                WebViewActivity.showActivity(this, parameter);
                break;
        }

    }

    /**
     * The Disposable returned by subscribe is not kept, so the request is not cancelled when the
     * screen is destroyed.
     */
    @SuppressLint("CheckResult")
    private void requestSmsCode(String phoneNumber) {
        // Only types 0 and 1 name an operation; for any other value op stays null and no request
        // or loading dialog is made, although onClick has already started the countdown.
        String op = null;
        if(actionType == 1){
            op = "reg";
        }else if(actionType == 0){
            op = "modifyPwd";
        }
        if(op != null) {
            LoadDialog.show(this);
            // The request carries the phone number, an MD5 of that number joined with a fixed
            // suffix, and the operation name.
            RetrofitManager.getInstance().get(UserApi.class)
                    .sendCaptcha(phoneNumber, MD5Util.md5(phoneNumber + "SIGN_KEY_PLACEHOLDER"), op)
                    .compose(RxUtil.<BaseResponse>compose(this))
                    .map(response -> {
                        // A null body becomes an exception carrying the network-error text and an
                        // unsuccessful body becomes ApiAccessException with the server's code and
                        // message, so both reach the error callback, whose toast shows that
                        // message.
                        if(response == null){
                            throw new Exception(getString(R.string.common_str_network_error));
                        }
                        if(!response.isSuccessful()){
                            throw new ApiAccessException(response.code, response.msg);
                        }
                        return response;
                    }).subscribe(response -> {
                // Both callbacks dismiss the loading dialog before the toast.
                LoadDialog.dismiss();
                showShortToast(R.string.code_receive_in_sms);
            }, throwable -> {
                LoadDialog.dismiss();
                Timber.tag(TAG).e(throwable);
                showShortToast(throwable.getMessage());
            });
        }
    }

    /**
     * 提交注册或重置密码的表单
     */
    private void submitForm(final String phoneNumber, String password, String code, int type) {
        // Holds exactly the three form fields; the password goes in as typed.
        Map<String, String> params = new HashMap<>(3);
        params.put("phone", phoneNumber);
        params.put("password", password);
        params.put("code", code);
        // Shown before the switch; every branch, the default included, dismisses it on its way
        // out.
        LoadDialog.show(this);
        switch (type){
            case TYPE_REGISTER:
                RetrofitManager.getInstance().get(UserApi.class)
                        .register(params)
                        .map(ResponseHandler::<RegisterResponse.DataBean>handleResponse)
                        .compose(RxUtil.compose(this)).subscribe(data -> {
                    LoadDialog.dismiss();
                    // A null result only closes the dialog. A non-empty token is stored globally
                    // with the phone number and the screen closes, while an empty token keeps the
                    // screen open with a retry toast.
                    if(null != data){
                        if(!TextUtils.isEmpty(data.token)){
                            GlobalTokenHolder.setToken(data.token);
                            UserUtil.saveUserPhone(phoneNumber);
                            finish();
                        }else{
                            showShortToast("注册失败，请重试");
                        }
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
                break;
            case TYPE_RESET_PASSWORD:
                RetrofitManager.getInstance().get(UserApi.class)
                        .resetPassword(params)
                        .map(ResponseHandler::handleBaseResponse)
                        .compose(RxUtil.<BaseResponse>compose(this))
                        .subscribe(response -> {
                            // On reset success the server's message is toasted and the screen
                            // closes, so the user goes back to the screen that started this one.
                            LoadDialog.dismiss();
                            showShortToast(response.msg);
                            finish();
                        }, throwable -> {
                            Timber.tag(TAG).e(throwable);
                            LoadDialog.dismiss();
                            showShortToast(throwable.getMessage());
                        });
                break;
            // onClick only passes the two TYPE constants, so this branch just balances the dialog
            // shown above.
            default:
                LoadDialog.dismiss();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear icon is visible only while the phone field has text; INVISIBLE keeps its space
        // in the row.
        if(TextUtils.isEmpty(s)){
            clearPhoneView.setVisibility(View.INVISIBLE);
        }else{
            clearPhoneView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onDestroy() {
        // Drops any queued tick so countdownTask does not touch the button after the screen is
        // gone.
        handler.removeCallbacks(countdownTask);
        super.onDestroy();
    }
}
