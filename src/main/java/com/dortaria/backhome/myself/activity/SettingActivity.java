/*
 * Runs the settings screen: a push toggle wired to JPush, a cache-size row with a clear action,
 * links to password change, feedback and about pages, a service-line dialer and logout. onCreate
 * reads the push connection state before initViews so the toggle starts in that state, then
 * requests storage write permission. The cache size is computed only in onGranted, while onDenied
 * shows the no-cache text. Clearing runs through RxJava on an IO thread after a confirm dialog
 * whose buttons also land in onClick, and onDestroy disposes that work.
 */
package com.dortaria.backhome.myself.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.ContextHolder;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.application.UserInfoHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.util.GetFileSizeUtil;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.PopupWindowHelper;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.OptionView;
import com.dortaria.lib.base.MyActivityManager;
import com.dortaria.lib.base.util.IntentUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import timber.log.Timber;

/**
 * 功能描述：设置界面
 */

public class SettingActivity extends BaseAppActivity implements CompoundButton.OnCheckedChangeListener, PermissionUtil.OnPermissionResultListener {

    private static final String TAG = "SettingActivity";

    private ToggleButton pushSwitch;                    //消息推送开关按钮
    private View clearCacheView;                        //清除缓存区块
    private TextView cacheSizeView;                     //缓存大小值
    private OptionView changePasswordOption;            //修改密码选项按钮
    private OptionView feedbackOption;                  //意见反馈选项按钮
    private OptionView aboutUsOption;                   //关于我们选项按钮
    private View serviceLineView;                       //客服热线区块
    private Button logoutButton;                        //退出登录按钮
    private String cacheSizeText;                       //缓存大小字符串
    private Dialog clearCacheDialog;                    //清除缓存的确认对话框
    /**
     * Holds the running clear job so onDestroy can dispose it if the screen closes before deletion
     * ends.
     */
    private Disposable clearCacheDisposable;
    /**
     * Set in onCreate before initViews, which uses it as the toggle's starting state.
     */
    private boolean pushConnected = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pushConnected = JPushInterface.getConnectionState(this);
        // 初始化标题布局
        LayoutTitleViewHelper.handleSimpleTitleView(SettingActivity.this, getResources().getString(R.string.setting));
        // 初始化视图控件
        initViews();
        // 绑定控件监听事件
        bindListeners();
        //请求读写存储空间的权限，用于清除缓存文件
        PermissionUtil.requestPermissions(this, this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    @Override
    protected void onDestroy() {
        if(clearCacheDisposable != null && !clearCacheDisposable.isDisposed()){
            clearCacheDisposable.dispose();
        }
        super.onDestroy();
    }

    private void initViews(){
        pushSwitch = findViewById(R.id.toggle_btn_push_switch);
        // Set before bindListeners attaches the listener, so this initial state does not trigger
        // onCheckedChanged and its stop or resume call.
        pushSwitch.setChecked(pushConnected);
        clearCacheView = findViewById(R.id.rl_clear_cache);
        cacheSizeView = findViewById(R.id.tv_cache_size);
        changePasswordOption = findViewById(R.id.option_change_password);
        feedbackOption = findViewById(R.id.option_feedback);
        aboutUsOption = findViewById(R.id.option_about_us);
        serviceLineView = findViewById(R.id.rl_service_line);
        logoutButton = findViewById(R.id.btn_logout);
    }

    private void bindListeners() {
        pushSwitch.setOnCheckedChangeListener(this);
        clearCacheView.setOnClickListener(this);
        changePasswordOption.setOnClickListener(this);
        feedbackOption.setOnClickListener(this);
        aboutUsOption.setOnClickListener(this);
        serviceLineView.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_clear_cache://清除缓存
                String cacheBeforeClear = cacheSizeView.getText().toString();
                // The row holds the no-cache text after onGranted finds nothing, after onDenied,
                // or after a clear; in those cases no dialog is shown.
                if (getString(R.string.setting_cache_not_exist).equals(cacheBeforeClear)) {//本来就没有缓存
                    showShortToast(R.string.setting_cache_not_exist);
                    return;
                }
                // Created once and reused; this activity is passed as listener, which is how the
                // dialog's tv_ok and tv_cancel clicks reach the cases below.
                if (clearCacheDialog == null) {
                    clearCacheDialog = PopupWindowHelper.createDialog(this, getString(R.string.setting_cache_clear_tip), getString(R.string.setting_do_you_want_to_clear_cache), this);
                }
                clearCacheDialog.show();
                break;
            case R.id.tv_ok://确定
                clearCache();
                break;
            case R.id.tv_cancel://取消
                clearCacheDialog.dismiss();
                break;
            case R.id.option_about_us://关于我们
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.option_change_password://修改密码
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
            case R.id.option_feedback://意见反馈
                startActivity(new Intent(this, FeedBackActivity.class));
                break;
            case R.id.rl_service_line://客服热线
                IntentUtil.dialPhone(this, getString(R.string.setting_service_line_phone_number));
                break;
            case R.id.btn_logout://退出登录
                // Logout removes the push alias, the token, the current user and stored user data,
                // and marks the user logged out. Every open activity is then finished, and
                // LoginActivity starts with NEW_TASK and CLEAR_TASK so back cannot return to the
                // old screens.
                JPushInterface.deleteAlias(this, 0);
                GlobalTokenHolder.removeToken();
                UserInfoHolder.removeCurrentUser();
                UserUtil.clearAllUserInfo();
                UserUtil.setUserLogin(false);
                MyActivityManager.getInstance().finishAllActivities();
                Intent loginActivityIntent = new Intent(this, LoginActivity.class);
                loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginActivityIntent);
                finish();
                break;
        }
    }

    /**
     * 计算文件缓存总大小
     */
    private String calculateCacheSize(File cacheDir) {
        String totalSize = "";
        long totalCacheSize = 0;
        GetFileSizeUtil tool = new GetFileSizeUtil();
        try {
            // The total adds four parts: the given directory; the external cache only when
            // external storage is mounted and not removable; this folder on external storage,
            // created first if missing; and tool.getCacheSize.
            File cacheDownloadFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/School");

            if (!cacheDownloadFile.exists()) {// 不存在该项目需要目录 创建目录
                cacheDownloadFile.mkdir();
            }
            totalCacheSize = tool.getFileSize(cacheDir);
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED) && !Environment.isExternalStorageRemovable()) {
                totalCacheSize += tool.getFileSize(ContextHolder.getContext().getExternalCacheDir()); //   得到SDcard缓存大小
            }
            totalCacheSize += tool.getFileSize(cacheDownloadFile);//得到指定文件夹中文件的大小
            totalCacheSize += tool.getCacheSize(this);
            totalSize = tool.formatFileSize(totalCacheSize);

        } catch (Exception e) {
            // Any exception leaves totalSize as the empty string, which onGranted then shows as
            // the size.
            e.printStackTrace();
        }
        return totalSize;
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        clearCacheDialog.dismiss();
        LoadDialog.show(this);
        // Deletion runs on the IO scheduler and the callbacks run on the main thread, where views
        // and toasts may be touched.
        clearCacheDisposable = Observable.create(emitter -> {
            try {
                GetFileSizeUtil tool = new GetFileSizeUtil();
                File cacheDir = getCacheDir();//应用内部缓存目录
                File cacheDownloadFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/School");//项目缓存目录
                if (!cacheDownloadFile.exists()) {// 不存在该目录 创建目录
                    cacheDownloadFile.mkdir();
                }
                // Deletes the same places the size was taken from, plus the image loader's disk
                // cache; its memory cache is cleared later on the main thread.
                tool.deleteFile(cacheDir);
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED) && !Environment.isExternalStorageRemovable()) {
                    tool.deleteFile(ContextHolder.getContext().getExternalCacheDir());          //清除SDcard缓存
                }
                tool.deleteFile(cacheDownloadFile);//清除指定目录文件夹中的文件
                ImageLoader.clearDiskCache(this);
                // Emits one item and completes; any exception from the deletes goes to onError,
                // whose callback toasts its message.
                emitter.onNext(new Object());
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    ImageLoader.clearMemoryCache(this);
                    // cacheSizeText still holds the value from onGranted, so the success toast is
                    // chosen from the size shown before clearing.
                    if (getString(R.string.setting_cache_not_exist).equals(cacheSizeText)) {
                        showShortToast(R.string.setting_cache_not_exist);
                    } else {
                        showShortToast(R.string.setting_clear_cache_success);
                    }
                    // Sets the row to the no-cache text so the check in onClick stops the next
                    // tap; cacheSizeText itself is left unchanged.
                    cacheSizeView.setText(R.string.setting_cache_not_exist);
                    LoadDialog.dismiss();
                }, throwable -> {
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                    Timber.tag(TAG).e(throwable);
                });
    }

    /**
     * 消息推送开关的状态变更
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking stops push and checking resumes it, each with its own toast.
        if (!isChecked) {
            JPushInterface.stopPush(this);
            showShortToast(R.string.setting_push_disable);
        } else {
            JPushInterface.resumePush(this);
            showShortToast(R.string.setting_push_enable);
        }
    }

    @Override
    public void onGranted(List<String> grantedPermissions) {
        cacheSizeText = calculateCacheSize(getCacheDir());//文件缓存大小
        // This exact formatted text is replaced by the no-cache string, which is the text onClick
        // compares against to skip the dialog.
        if (".00B".equals(cacheSizeText)) {
            cacheSizeText = getString(R.string.setting_cache_not_exist);
        }
        cacheSizeView.setText(cacheSizeText);
    }

    @Override
    public void onDenied(List<String> deniedPermissions) {
        // Without permission the size is never computed; the row shows the no-cache text, which
        // also stops clearing from onClick.
        showShortToast(R.string.setting_cache_clear_permission);
        cacheSizeView.setText(R.string.setting_cache_not_exist);
    }
}
