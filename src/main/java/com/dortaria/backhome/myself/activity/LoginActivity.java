/*
 * Phone-and-password login screen that also sends already logged-in users onward. onCreate checks
 * the saved token: when one exists it skips the form, and navigateAfterLogin opens MainActivity or
 * IdentityAuthActivity by the saved checked flag. Otherwise it wires the form. A successful login
 * saves the token, checked flag, phone and login flag and sets the JPush alias. Checked users then
 * go through checkLoginState, which fetches and stores the user detail before navigating;
 * unchecked users go straight to identity verification. The back key needs two presses within two
 * seconds to finish.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.application.UserInfoHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.NetworkUtil;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.event.LoginEvent;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.lib.base.util.PatternUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * @desc 登录页面
 */
public class LoginActivity extends BaseAppActivity implements TextWatcher {

    private static final String TAG = "LoginActivity";
    /**
     * Used only as the sequence argument passed to JPushInterface.setAlias in login.
     */
    private static final int STATE_IDLE = 0;

    private RelativeLayout phoneLayout;  // 手机号布局
    private EditText phoneEdit;  // 手机号
    private ImageView clearPhoneView;  // 清除手机号按钮
    private RelativeLayout passwordLayout;  // 密码布局
    private EditText passwordEdit;  // 密码
    private ImageView showPasswordView;  // 显示密码按钮
    private Button loginButton;  // 登录按钮
    private TextView registerView;  // 注册
    private TextView forgetPasswordView;  // 忘记密码
    private boolean loggedIn;
    /**
     * True for two seconds after a first back press. A second press while it is set finishes the
     * activity.
     */
    private boolean exitPending;

    /**
     * Tracks which transformation the password field has, so the eye icon can switch between the
     * hidden and shown states.
     */
    private boolean passwordVisible = false;  // 密码的显示状态，默认隐藏密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 如果有token且token不为空，直接登录
        if (!TextUtils.isEmpty(UserUtil.getUserToken())) {
            navigateAfterLogin(UserUtil.isUserChecked());
        } else {
            initViews();
            setListeners();
        }
    }

    private void initViews() {
        phoneLayout = findViewById(R.id.rl_phone);
        phoneEdit = findViewById(R.id.et_phone);
        clearPhoneView = findViewById(R.id.iv_clear_phone);
        passwordLayout = findViewById(R.id.rl_password);
        passwordEdit = findViewById(R.id.et_password);
        showPasswordView = findViewById(R.id.iv_display_password);
        loginButton = findViewById(R.id.btn_login);
        registerView = findViewById(R.id.tv_register);
        forgetPasswordView = findViewById(R.id.tv_forget_password);
    }

    private void setListeners() {
        phoneEdit.addTextChangedListener(this);
        clearPhoneView.setOnClickListener(this);
        showPasswordView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerView.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every view, then the ids below are handled.
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.btn_login) {
            // The network is checked before any field. Validation then runs in order (phone empty,
            // phone format, password empty), and the first failure shows a toast and shakes its
            // layout.
            if (NetworkUtil.isConnectInternet(this)) {
                String phoneNumber = phoneEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake_animation);
                if (TextUtils.isEmpty(phoneNumber)) {
                    showShortToast(R.string.phone_cannot_be_null);
                    phoneLayout.startAnimation(animation);
                } else if (!PatternUtil.isPhoneNumber(phoneNumber)){
                    showShortToast(R.string.phone_input_correct);
                    phoneLayout.startAnimation(animation);
                } else if (TextUtils.isEmpty(password)) {
                    showShortToast(R.string.psw_cannot_be_null);
                    passwordLayout.startAnimation(animation);
                } else {
                    // 登录
                    login(phoneNumber, password);
                }
            } else {
                showShortToast(R.string.disconnected_from_the_network);
            }
        } else if (id == R.id.iv_clear_phone) {
            // Clearing the text fires onTextChanged, which hides this clear button.
            phoneEdit.setText("");
        } else if (id == R.id.iv_display_password) {
            // Each tap flips the state. For example, when hidden, a tap switches to
            // HideReturnsTransformationMethod so the text shows, swaps the icon and sets the flag
            // true; the next tap restores PasswordTransformationMethod.
            if (passwordVisible) {
                showPasswordView.setBackgroundResource(R.mipmap.login_mima_biyan);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordVisible = false;
            } else {
                showPasswordView.setBackgroundResource(R.mipmap.login_mima_zhengyan);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordVisible = true;
            }
        } else if (id == R.id.tv_register) {  // 注册
            Intent intent = new Intent(LoginActivity.this, RegisterAndForgetActivity.class);
            // One activity serves both links. The "type" extra is 1 from the register link and 0
            // from the forgot-password link.
            intent.putExtra("type", 1);
            startActivity(intent);
        } else if (id == R.id.tv_forget_password) {  // 忘记密码
            Intent intent = new Intent(LoginActivity.this, RegisterAndForgetActivity.class);
            intent.putExtra("type", 0);
            startActivity(intent);
        }
    }

    @SuppressLint("CheckResult")
    private void login(final String phoneNumber, String password) {
        showLoadingDialog("登录中", R.drawable.progressbar);
        RetrofitManager.getInstance().get(UserApi.class)
                .login(phoneNumber, password)
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(data -> {
                    // A null reply only closes the dialog and leaves the user on the form. Checked
                    // users reach checkLoginState, which dismisses again when its reply arrives.
                    dismissLoadDialog();
                    if (data != null) {
                        // 保存登录状态、token等信息只本地
                        GlobalTokenHolder.setToken(data.token);
                        UserUtil.saveUserChecked(data.isCheck);
                        UserUtil.saveUserPhone(phoneEdit.getText().toString());
                        UserUtil.setUserLogin(true);
                        JPushInterface.setAlias(LoginActivity.this, STATE_IDLE, phoneEdit.getText().toString());
                        // 跳转到首页
                        if (data.isCheck) {
                            // 获取用户个人信息
                            checkLoginState();
                        } else {
                            // 需要认证，跳转到身份认证页面
                            navigateAfterLogin(false);
                        }
                    }
                }, error -> {
                    Timber.tag(LoginActivity.TAG).e(error);
                    dismissLoadDialog();
                    showShortToast(error.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void checkLoginState() {
        // Here compose comes before map, so handleResponse runs inside map. A null user is thrown
        // as an Exception, and the error branch shows its message.
        RetrofitManager.getInstance().get(UserApi.class)
                .getUserDetail(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(data -> {
                    UserInfo userInfo = ResponseHandler.handleResponse(data);
                    if (userInfo == null) {
                        throw new Exception("未能获取到用户信息");
                    } else {
                        return userInfo;
                    }
                })
                .subscribe(data -> {
                    dismissLoadDialog();
                    // 保存登录状态信息到本地
                    UserUtil.saveUserInfoJSON(data);
                    UserInfoHolder.setCurrentUser(data);
                    UserUtil.saveUserInfoLastUpdateTimestamp(System.currentTimeMillis());
                    EventBus.getDefault().post(new LoginEvent(data));
                    // 登录成功
                    loggedIn = true;
                    // 根据isCheck参数判断是否需要认证，并跳转到相应的页面
                    navigateAfterLogin(UserUtil.isUserChecked());
                }, error -> {
                    // 登录失败
                    loggedIn = false;
                    Timber.tag(LoginActivity.TAG).e(error);
                    dismissLoadDialog();
                    showShortToast(error.getMessage());
                });
    }

    /**
     * 登录后，根据isCheck参数判断是否需要认证，并跳转到相应的页面
     * @param isCheck 是否已通过认证
     */
    private void navigateAfterLogin(boolean isCheck) {
        // The activity is finished either way, so back from the next screen does not return here.
        // overridePendingTransition is called after finish to set the transition animation.
        if (isCheck) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            // 需要认证，跳转到认证页面
            startActivity(new Intent(this, IdentityAuthActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.yin_zoom_in, R.anim.yin_zoom_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 如果由手机号，且手机号不为空，直接显示出来
        String phone = UserUtil.getUserPhone();
        // Each resume refills the phone saved by an earlier login, replacing whatever is in the
        // field.
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is acted on, and the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExit();
        }
        return false;
    }

    /**
     * 控制返回时退出App
     */
    private void handleExit() {
        if (!exitPending) {
            exitPending = true;
            showShortToast("再按一次退出"+ getResources().getString(R.string.app_name));
            // A new Timer clears the flag after 2000 ms on its own thread. Example: a press at 0 s
            // shows the toast, a press at 1.5 s finishes, but a press at 2.5 s shows the toast
            // again.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    LoginActivity.this.exitPending = false;
                }
            }, 2 * 1000);
        } else {
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear-phone icon is visible only while the phone field has text.
        if (TextUtils.isEmpty(s)) {
            clearPhoneView.setVisibility(View.INVISIBLE);
        } else {
            clearPhoneView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
