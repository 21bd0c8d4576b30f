/*
 * Home screen with two tabs in one frame, school and myself, switched by hiding and showing
 * fragments that are created lazily. onCreate checks the app version, starts and binds the door
 * intercom service, refreshes user info if the cache is stale, and then clicks the first tab. The
 * scan icon asks for camera permission and opens the QR scanner; onActivityResult turns the result
 * into an unlock request for the current baby. A long press on the alarm button goes through
 * location service, then permission, then the alarm dialog; SOS gets one location fix and reports
 * it to the server. Community update callbacks are passed on to the school fragment.
 */
package com.dortaria.backhome;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.application.UserInfoHolder;
import com.dortaria.backhome.bean.LockInfoBean;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.activity.BaseDynamicFragmentActivity;
import com.dortaria.backhome.community.util.DynamicHelper;
import com.dortaria.backhome.fragment.MyselfFragment;
import com.dortaria.backhome.fragment.SchoolFragment;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyDetailResponse;
import com.dortaria.backhome.parent.widget.AlarmDialog;
import com.dortaria.backhome.parent.widget.LocationPermissionDialog;
import com.dortaria.backhome.payment.event.PayEvent;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.update.UpdateUtil;
import com.dortaria.backhome.util.LocationUtil;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.ScanResultHandler;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.util.ZBarQRCodeScanHelper;
import com.dortaria.backhome.video.MonitorActivity;
import com.dortaria.backhome.video.VideoActivity;
import com.dortaria.backhome.video.VideoParamBean;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.backhome.widget.HomeBottomMenuItem;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.sysbar.SystemBarTintUtil;
import com.dortaria.lib.base.util.IntentUtil;
import com.dortaria.lib.base.util.ScreenUtil;
import com.google.gson.Gson;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.welvorix.dpsiplib.BinderFactoryAIDL;
import com.welvorix.dpsiplib.BinderPool;
import com.welvorix.dpsiplib.CoreService;
import com.welvorix.dpsiplib.Core_Service;
import com.yanzhenjie.permission.AndPermission;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Acts as its own click, long-click, permission, popup and location listener, so all of these
 * callbacks arrive in this class.
 */
public class MainActivity extends BaseDynamicFragmentActivity implements PermissionUtil.OnPermissionResultListener, CommonPopupWindow.ViewInterface, TencentLocationListener, View.OnLongClickListener {

    protected static final String TAG = "MainActivity";
    /**
     * Bundle key used to keep the selected tab across recreation; it is written in
     * onSaveInstanceState and read in onRestoreInstanceState.
     */
    private static final String POSITION_KEY = "position";
    private ImageView scanView;
    private ImageView newMsgIcon;
    private View newMsgLayout;
    private TextView newMsgCount;
    /**
     * The array index equals the tab position: 0 is the school tab and 1 is the myself tab.
     * updateTabSelection depends on this mapping.
     */
    private final HomeBottomMenuItem[] menuItems = new HomeBottomMenuItem[2];
    private SchoolFragment schoolFragment;
    private MyselfFragment myselfFragment;
    //两秒内再按一次返回键即退出
    private boolean exitPending;
    /**
     * The last value passed to switchTab; getPosition returns it.
     */
    private int position;
    private int userRole;
    /**
     * Request code for the return from the system location settings screen. It differs from the
     * scanner's 100, so onActivityResult can tell the two apart.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 999;
    /**
     * Non-null only while an SOS location request may be active. It is cleared after the first
     * good fix and in onDestroy.
     */
    private TencentLocationManager locationManager;
    /**
     * Created on first use in showAlarmDialog and reused after that.
     */
    private AlarmDialog alarmDialog;
    private ImageButton alarmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the role is set before the base classes run their
        // onCreate.
        userRole = UserUtil.getUserRoleType();
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so these colours replace whatever the base classes applied.
        SystemBarTintUtil.setStatusBarColor(this, R.color.c_FF0628, true);
        SystemBarTintUtil.setStatusBarDarkFont(this, false);
        checkAppVersion();
        startSipService();
        // Refreshes only if the last saved update is more than 60,000 ms old: saved 90 s ago gives
        // 90000 > 60000 and reloads, saved 30 s ago skips.
        if (System.currentTimeMillis() - UserUtil.getUserInfoLastUpdateTimestamp() > ( 1000 * 60)) {
           loadUserInfo();
        }
        bindViews();
        bindClickListeners();
        // The click listeners must already be bound; the click reaches onClick as tab_school and
        // opens tab 0.
        menuItems[0].performClick();
    }

    private void checkAppVersion() {
        UpdateUtil.checkVersion(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * Starts the door intercom service (kept running after this screen) and logs the user's account
     * in through Core_Service once bound: the phone number at the backend's host.
     */
    private void startSipService() {
        // The service is started as well as bound, so unbindService in onDestroy does not stop it.
        Intent intent = new Intent(this, CoreService.class);
        startService(intent);
        bindService(intent, sipConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection sipConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection without a binder has nothing to log in to.
            if (service == null) {
                return;
            }
            // Incoming calls open VideoActivity, monitoring opens MonitorActivity; both size the
            // video to this screen.
            VideoParamBean videoParam = new VideoParamBean();
            videoParam.callinActivityClassName = VideoActivity.class.getName();
            videoParam.monitorActivityClassName = MonitorActivity.class.getName();
            videoParam.notificationIconIDSuccess = R.mipmap.ic_launcher;
            videoParam.notificationIconIDFail = R.mipmap.ic_launcher;
            videoParam.notificationTitle = getString(R.string.app_name);
            // The video screens use this activity's screen width and status bar height to size
            // their layout.
            videoParam.screenWidth = ScreenUtil.getScreenWidth(MainActivity.this);
            videoParam.statusBarHeight = ScreenUtil.getStatusBarHeight(MainActivity.this);
            try {
                // The service returns a binder pool; the intercom binder is looked up in it by
                // name and then wrapped as Core_Service.
                Core_Service coreService = Core_Service.Stub.asInterface(
                        BinderFactoryAIDL.Stub.asInterface(service).getBinder(BinderPool.SIP_SERVICE_NAME));
                // The config is sent as JSON before login, so the call screens are known before
                // any call can arrive.
                coreService.setConfig(new Gson().toJson(videoParam));
                coreService.login(UserUtil.getUserPhone(), Uri.parse(getString(R.string.base_url)).getAuthority());
            } catch (RemoteException e) {
                // A remote failure is only logged; login is not retried during this binding.
                Timber.tag(TAG).e(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @SuppressLint("CheckResult")
    private void loadUserInfo() {

        // Gets the user detail with the global token, unwraps it through ResponseHandler, and
        // caches the result on success.
        RetrofitManager.getInstance()
                .get(UserApi.class)
                .getUserDetail(GlobalTokenHolder.getToken())
                .map(response -> ResponseHandler.handleResponse(response))
                .compose(RxUtil.compose(this))
                .subscribe(userInfo -> {
                    dismissLoadDialog();
                    // A null result saves nothing and leaves the timestamp as it was, so the next
                    // onCreate tries again.
                    if (userInfo != null) {
                        UserUtil.saveUserInfoJSON(userInfo);
                        UserInfoHolder.setCurrentUser(userInfo);
                        // This timestamp is the one the one-minute check in onCreate compares
                        // against.
                        UserUtil.saveUserInfoLastUpdateTimestamp(System.currentTimeMillis());
                    }

                }, throwable -> {
                    Timber.tag("MainActivity").e(throwable, "onError");
                    // On failure nothing is cached, so the timestamp stays old and a later
                    // onCreate reloads.
                    showShortToast(throwable.getMessage());
                });

    }


    private void bindViews() {
        scanView = (ImageView) findViewById(R.id.iv_scan);
        newMsgIcon = (ImageView) findViewById(R.id.iv_new_msg);
        newMsgLayout = findViewById(R.id.rl_new_msg);
        newMsgCount = (TextView) findViewById(R.id.tv_new_msg_count);
        menuItems[0] = (HomeBottomMenuItem) findViewById(R.id.tab_school);
        menuItems[1] = (HomeBottomMenuItem) findViewById(R.id.tab_myself);
        alarmButton = (ImageButton) findViewById(R.id.ibtn_alarm);
    }

    private void bindClickListeners() {
        scanView.setOnClickListener(this);
        newMsgLayout.setOnClickListener(this);
        for (HomeBottomMenuItem item : menuItems) {
            item.setOnClickListener(this);
        }
        alarmButton.setOnClickListener(this);
        // Only the alarm button gets a long-click handler; it leads to the location and SOS flow.
        alarmButton.setOnLongClickListener(this);
    }


    /**
     * 切换tab页面
     *
     * @param fragmentType type
     */
    public void switchTab(int fragmentType) {
        // All existing fragments are hidden first, then only the chosen one is shown or added, so
        // exactly one tab is visible.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        position = fragmentType;
        //更新底部菜单的状态
        updateTabSelection(position);
        switch (fragmentType) {
            case 0:
                SystemBarTintUtil.setStatusBarColor(this, R.color.c_FF0628, true);
                SystemBarTintUtil.setStatusBarDarkFont(this, false);

                // The role is read again each time, but it only takes effect when the school
                // fragment is created for the first time.
                userRole = UserUtil.getUserRoleType();

                // Each fragment is added once and shown again later, so its state is kept between
                // tab switches.
                if (schoolFragment == null) {
                    schoolFragment = SchoolFragment.newInstance(userRole);
                    transaction.add(R.id.home_frame_layout, schoolFragment);
                } else {
                    transaction.show(schoolFragment);
                }
                break;

            case 1:
                if (myselfFragment == null) {
                    myselfFragment = new MyselfFragment();
                    transaction.add(R.id.home_frame_layout, myselfFragment);
                } else {
                    transaction.show(myselfFragment);
                }
                SystemBarTintUtil.setStatusBarColor(this, R.color.c_FF0628, true);
                SystemBarTintUtil.setStatusBarDarkFont(this, false);
                break;
        }
        // Allowing state loss lets the switch commit even after the state has been saved, as when
        // onPayResult or onRestoreInstanceState calls it.
        transaction.commitAllowingStateLoss();
    }

    /**
     * update tab selection state
     *
     * @param position current tab position
     */
    private void updateTabSelection(int position) {
        // Selects only the item at position: position 1 selects menuItems[1] and deselects
        // menuItems[0].
        for (int i = 0, length = menuItems.length; i < length; i++) {
            menuItems[i].setSelected(i == position);
        }
    }

    private void hideFragments(FragmentTransaction transaction) {

        if (schoolFragment != null) {
            transaction.hide(schoolFragment);
        }

        if (myselfFragment != null) {
            transaction.hide(myselfFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Read before super, then applied with switchTab once the base restore is done.
        position = savedInstanceState.getInt(POSITION_KEY);
        super.onRestoreInstanceState(savedInstanceState);
        switchTab(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(POSITION_KEY, position);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBackPress();
                break;
            default:
                break;
        }
        // Returns false for every key, including back after handleBackPress has handled it.
        return false;
    }

    private void handleBackPress() {

        // The first press sets exitPending and shows a toast; a second press within 2000 ms
        // finishes the activity.
        if (!exitPending) {
            exitPending = true;
            String content = "再按一次退出" + getResources().getString(R.string.app_name);
            showShortToast(content);
            // The Timer clears the flag on its own background thread after 2000 ms, so a press
            // after that starts the cycle again.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            //报警按钮
            case R.id.ibtn_alarm:
                showShortToast(R.string.alarm_click_toast_text);
                break;

            //扫一扫
            case R.id.iv_scan:
                // If the camera permission is granted, onGranted opens the scanner.
                PermissionUtil.requestPermissions(this, this, new String[]{"android.permission.CAMERA"});
                break;

            //切换学校
            case R.id.tab_school:
                switchTab(0);
                break;

            //切换个人中心
            case R.id.tab_myself:
                switchTab(1);
                break;
            default:
                break;
        }
    }

    public int getPosition() {
        return position;
    }

    public void updateTopIcons(int iconColor) {
        // Only 0 and 255 change the icons; any other value leaves them as they are.
        if (iconColor == 0) {
            scanView.setImageResource(R.mipmap.top_saoerweima);
            newMsgIcon.setImageResource(R.mipmap.top_xiaoxi);
        } else if (iconColor == 255) {
            scanView.setImageResource(R.mipmap.top_saoerweimahui);
            newMsgIcon.setImageResource(R.mipmap.top_xiaoxihui);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code that onGranted gives to the QR scanner.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // The pair holds a success flag and the parsed LockInfoBean; both must be good
                // before an unlock is tried.
                Pair<Boolean, LockInfoBean> pair = ScanResultHandler.handleScanResult(ZBarQRCodeScanHelper.obtainScanResult(resultCode, data), LockInfoBean.class);
                LockInfoBean result = pair.second;
                final boolean scanSuccess = pair.first;
                if (scanSuccess && result != null) {
                    String key = ScanResultHandler.getUnlockKey(result);
                    // A scan that yields no unlock key ends here with no message.
                    if (key != null) {
                        BabyDetailResponse.DataBean babyDetail = null;
                        if (schoolFragment != null) {
                            babyDetail = schoolFragment.getCurrentBabyDetail();
                        }
                        // The baby comes from the school fragment, so a tab that was never opened
                        // or has no baby leads to this denial.
                        if (babyDetail == null) {
                            showShortToast(R.string.unlock_denied_add_baby_first);
                            return;
                        }
                        // The unlock is refused only when the baby has neither a school nor a
                        // class.
                        if (babyDetail.school == null && babyDetail.class_info == null) {
                            showShortToast(R.string.unlock_denied_join_class_first);
                            return;
                        }
                        // The baby id is sent as the device id together with the scanned key.
                        sendUnlockCode(String.valueOf(babyDetail.baby_id), key);
                    }
                } else {
                    showShortToast(R.string.common_str_scan_failure);
                }
            }
        } else if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            // Coming back from settings continues the alarm flow only if location is now on;
            // otherwise it does nothing.
            if (LocationUtil.isLocationServiceEnabled(this)) {
                requestLocationAccess();
            }
        }
    }

    @SuppressLint("CheckResult")
    private void sendUnlockCode(String deviceId, String key) {

        // The loading dialog is closed on both the success path and the failure path below.
        LoadDialog.show(this);

        RetrofitManager.getInstance()
                .get(ParentApi.class)
                .sendScanCode(deviceId, key, GlobalTokenHolder.getToken())
                .map(baseResponse -> ResponseHandler.handleBaseResponse(baseResponse))
                .compose(RxUtil.compose(this))
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    showShortToast(response.msg);
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    @Override
    public void onGranted(List<String> permissions) {
        // Uses the same request code that onActivityResult checks, 100.
        ZBarQRCodeScanHelper.openQRScanner(this, 100);
    }

    @Override
    public void onInflate(View contentView, int layoutResId) {

        // Hooks up the role-choice popup items so their clicks go to onClick.
        switch (layoutResId) {
            case R.layout.popup_role_type:
                View parentText = contentView.findViewById(R.id.tv_parent);
                View teacherText = contentView.findViewById(R.id.tv_teacher);
                parentText.setOnClickListener(this);
                teacherText.setOnClickListener(this);
                break;
            default:
                break;
        }
    }


    /**
     * for dynamic update
     *
     * @param dynamicId id
     * @param sender    sender
     */
    @Override
    public void updateDetail(String dynamicId, String sender) {

        // Events whose sender is this class's own simple name are dropped, so changes this screen
        // started are not handled twice.
        if (TextUtils.equals(sender, getClass().getSimpleName())) {
            return;
        }
        // The detail is loaded asynchronously; the school fragment is updated only if it exists
        // when the result comes back.
        DynamicHelper.loadDynamicDetail(this, dynamicId, dynamicBean -> {
            if (schoolFragment != null) {
                schoolFragment.onDynamicBeanChanged(dynamicBean);
            }
        });
    }

    @Override
    public void removeDynamic(String dynamicId, int receiver, String sender) {

        if (TextUtils.equals(sender, getClass().getSimpleName())) {
            return;
        }

        // Only events with receiver 2 are passed to the school fragment; all others are ignored.
        if (receiver == 2) {
            if (schoolFragment != null) {
                schoolFragment.onNotifyTypeChanged(dynamicId);
            }
        }
    }

    @Override
    public void updateLikeCount(String dynamicId, int likeCount, String sender) {

        if (TextUtils.equals(sender, getClass().getSimpleName())) {
            return;
        }

        if (schoolFragment != null) {
            schoolFragment.onNotifyCountChanged(dynamicId, likeCount);
        }
    }

    @Override
    public void addDynamic(String dynamicId, int receiver, String sender) {

        if (TextUtils.equals(sender, getClass().getSimpleName())) {
            return;
        }
        // The new item is loaded first, and the receiver check runs inside the callback once it
        // arrives.
        DynamicHelper.loadNewDynamic(this, dynamicId, dynamicBean -> {
            if (receiver == 2) {
                if (schoolFragment != null) {
                    schoolFragment.onDynamicBeanChanged(dynamicBean);
                }
            }
        });
    }

    @Override
    public void removeComment(String dynamicId, String commentId, int receiver, String sender) {

        if (TextUtils.equals(sender, getClass().getSimpleName())) {
            return;
        }

        if (schoolFragment != null) {
            // The receiver value is passed on unchanged for the fragment to interpret.
            schoolFragment.onNotifyDetailChanged(dynamicId, commentId, receiver);
        }
    }

    /**
     * As a sticky subscriber it also gets the last PayEvent posted before it registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPayResult(PayEvent payEvent) {
        if (payEvent.success) {
            // Clicking the tab switches to school through onClick before the reload, so the
            // fragment has been created if it was missing.
            menuItems[0].performClick();
            if (schoolFragment != null) {
                schoolFragment.loadData(false);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_alarm:
                boolean isLocationOpen = LocationUtil.isLocationServiceEnabled(this);
                if (!isLocationOpen) {
                    // The settings screen is opened for a result, so onActivityResult can go on to
                    // requestLocationAccess when the user returns.
                    new LocationPermissionDialog(this, 1, which -> {
                        LocationUtil.openLocationSettings(MainActivity.this, REQUEST_CODE_LOCATION_SETTINGS);
                    }).showDialog();
                } else {
                    requestLocationAccess();
                }
                // Returning true consumes the long press, so the short-click toast in onClick does
                // not fire as well.
                return true;

            default:
                break;
        }
        return false;
    }

    private void requestLocationAccess() {
        // Asks for coarse location, fine location and storage together; the alarm dialog opens
        // only once they are granted.
        if (!LocationUtil.checkLocationPermissionGranted(this)) {
            PermissionUtil.requestPermissions(this, new PermissionUtil.OnPermissionResultListener() {
                @Override
                public void onGranted(List<String> permissions) {
                    showAlarmDialog();
                }

                @Override
                public void onDenied(List<String> permissions) {
                    // If any of these was permanently denied, asking again would show nothing, so
                    // the user is sent to the app settings screen instead.
                    if (AndPermission.hasAlwaysDeniedPermission(MainActivity.this, Arrays.asList(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"}))) {
                        new LocationPermissionDialog(MainActivity.this, 2,which -> {
                            LocationUtil.openAppSettings(MainActivity.this);
                        }).showDialog();
                    } else {
                        // A plain denial asks once more, and the alarm dialog opens if that
                        // request is granted.
                        PermissionUtil.requestPermissions(MainActivity.this, granted -> showAlarmDialog(),
                                new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"});
                    }
                }
            }, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"});
        } else {
            showAlarmDialog();
        }
    }

    private void showAlarmDialog() {
        // The dialog and its listener are built once, and the same instance is shown on later
        // calls.
        if (alarmDialog == null) {
            alarmDialog = new AlarmDialog(this, new AlarmDialog.OnClickButtonListener() {
                @Override
                public void onCallPolice() {
                    // Opens the phone dialer with the fixed number given here.
                    IntentUtil.dialPhone(MainActivity.this, "110");
                }

                /**
                 * 发送sos
                 */
                @Override
                public void onSos() {
                    // SOS runs a location request, and the fix is sent by reportLocation from
                    // onLocationChanged.
                    startLocationUpdates();
                }
            });
        }
        alarmDialog.showDialog();
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // Error 0 is success; any other value leaves the request running, so a later callback can
        // still succeed.
        if (error == 0) {
            showShortToast("定位成功");
            Timber.tag(TAG).e("经度: %f, 纬度: %f, 地址: %s", location.getLongitude(), location.getLatitude(),
                    TextUtils.join(", ", new String[]{location.getName(), location.getAddress()}));
            reportLocation(location.getLatitude(), location.getLongitude());
            // Updates stop after the first good fix, so one SOS produces one report; the cleared
            // manager is fetched again on the next SOS.
            locationManager.removeUpdates(this);
            locationManager = null;
        } else {
            showShortToast("获取定位失败，请稍后重试");
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
        Timber.tag(TAG).e(name + ", " + status + ", " + desc);
    }

    private void startLocationUpdates() {
        // Requests use level 1; a non-zero return code from requestLocationUpdates is only logged.
        showShortToast("开始定位");
        if (locationManager == null) {
            locationManager = TencentLocationManager.getInstance(this);
        }
        TencentLocationRequest tencentLocationRequest = TencentLocationRequest.create();
        tencentLocationRequest.setRequestLevel(1);
        int error = locationManager.requestLocationUpdates(tencentLocationRequest, this);

        if (error != 0) {
            Timber.tag(TAG).e("initLocationListener error = %d", error);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the location listener and closes the alarm dialog so that neither one outlives
        // the activity.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        locationManager = null;
        if (alarmDialog != null) {
            alarmDialog.dismissDialog();
            alarmDialog = null;
        }
        // Unbinding releases only this screen's connection; the started service keeps running.
        unbindService(sipConnection);
        super.onDestroy();
    }

    public void setAlarmButtonVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes up no layout space.
        alarmButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("CheckResult")
    private void reportLocation(double latitude, double longitude) {
        // Sends latitude first: latitude 39.9 and longitude 116.4 become "39.9,116.4".
        LoadDialog.show(this);
        RetrofitManager.getInstance()
                .get(TeacherApi.class)
                .callPolice(TextUtils.join(",", new String[]{String.valueOf(latitude), String.valueOf(longitude)}) , GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(response -> ResponseHandler.handleBaseResponse(response))
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    // On success the alarm dialog is closed too, but it is kept for reuse.
                    if(alarmDialog != null){
                        alarmDialog.dismissDialog();
                    }
                    showShortToast(response.msg);
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });

    }
}
