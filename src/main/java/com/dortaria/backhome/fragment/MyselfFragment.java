/*
 * Profile tab screen: it shows the current user's avatar, a nickname with a verification marker
 * and gender icon, and a signature, and it routes taps to the detail, settings, wallet and
 * more-services screens or to a web page. On view creation it binds any locally cached UserInfo
 * first, then fetches fresh details from the server. That fetch also starts a silent advertisement
 * fetch, which supplies the web page's URL. The fetched user is stored in UserInfoHolder and the
 * refresh time is saved, so showing the tab again refetches only after more than one minute. It
 * listens on EventBus between onStart and onStop, and a user-change event forces a reload.
 */
package com.dortaria.backhome.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.application.UserInfoHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.myself.activity.MoreServicesActivity;
import com.dortaria.backhome.myself.activity.MyWalletActivity;
import com.dortaria.backhome.myself.activity.SettingActivity;
import com.dortaria.backhome.myself.activity.UserDetailActivity;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.event.UserInfoChangedEvent;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.AdvertisingPictureResponse;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.OptionView;
import com.dortaria.lib.base.sysbar.SystemBarTintUtil;
import com.dortaria.lib.base.util.DensityUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class MyselfFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MyselfFragment";

    private ImageView headImageView;
    private TextView nameTextView;
    private TextView signTextView;
    /**
     * Taken from UserUtil in initViews; taps on the profile header open the detail screen only
     * while this is non-null.
     */
    private UserInfo userInfo;
    private LinearLayout infoLayout;
    private OptionView settingOption;
    private OptionView moreServicesOption;
    private OptionView myWalletOption;
    private OptionView educationPlatformOption;
    /**
     * Null until loadAdvertisement receives a bean; its url is what the education-platform option
     * opens.
     */
    private AdvertisingPictureResponse.DataBean advertisement;
    /**
     * Cast in onCreate, so attaching this fragment to any other activity throws
     * ClassCastException; onResume and onHiddenChanged need it set.
     */
    private MainActivity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myself, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be found before listeners are attached and before binding; the cached user is
        // shown at once, before the network result arrives.
        initViews();
        setListeners();
        if (userInfo != null) {
            bindUserInfo(userInfo);
        }
        // Always refreshes here, whatever the one-minute rule in onHiddenChanged would say.
        loadUserInfo();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; registering also delivers any
        // sticky UserInfoChangedEvent still held, which triggers a reload.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        // A null result keeps whatever value the field already had.
        if (UserUtil.getUserInfo() != null) {
            userInfo = UserUtil.getUserInfo();
        }
        View rootView = getView();
        // Runs inside onViewCreated, so getView returns the inflated layout; if it were null every
        // view field would stay null and setListeners would throw NullPointerException.
        if (rootView != null) {
            View titleView = rootView.findViewById(R.id.title);
            TextView titleTextView = rootView.findViewById(R.id.tv_title);
            infoLayout = rootView.findViewById(R.id.ll_my_info);
            headImageView = rootView.findViewById(R.id.iv_head);
            nameTextView = rootView.findViewById(R.id.tv_name);
            signTextView = rootView.findViewById(R.id.tv_sign);
            settingOption = rootView.findViewById(R.id.option_setting);
            moreServicesOption = rootView.findViewById(R.id.option_more_services);
            myWalletOption = rootView.findViewById(R.id.option_my_wallet);
            educationPlatformOption = rootView.findViewById(R.id.option_education_platform_link);

            // Same colour that onResume applies to the status bar.
            titleView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_FF0628));
            titleTextView.setText(R.string.main_bottom_tab_myself);
            titleTextView.setTextColor(Color.WHITE);
        }
    }

    private void setListeners() {
        // Depends on initViews having found all eight views; every click goes to onClick.
        headImageView.setOnClickListener(this);
        nameTextView.setOnClickListener(this);
        signTextView.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        settingOption.setOnClickListener(this);
        moreServicesOption.setOnClickListener(this);
        myWalletOption.setOnClickListener(this);
        educationPlatformOption.setOnClickListener(this);
    }

    private void bindUserInfo(UserInfo userInfo) {
        //设置用户头像
        if (!TextUtils.isEmpty(userInfo.avatar)) {
            // An empty avatar leaves the current image untouched instead of clearing it.
            ImageLoader.loadImageCircle(headImageView, userInfo.avatar);
        }

        // Verification comes from UserUtil, not from the passed object; e.g. nickname "Ann" while
        // unverified shows "Ann[未认证]".
        String checkedText = UserUtil.isUserChecked() ? "" : "[未认证]";
        nameTextView.setText(TextUtils.concat(userInfo.nickname, checkedText));
        // Bounds must be set by hand because setCompoundDrawables, unlike
        // setCompoundDrawablesWithIntrinsicBounds, uses the drawable's existing bounds; here both
        // sides are 16dp in pixels.
        int iconSize = DensityUtil.dp2px(getActivity(), 16.0F);
        Drawable boyDrawable = null;
        Drawable girlDrawable = null;
        // Gender "1" and "2" each pick an icon; any other value sets no drawable, so an icon from
        // an earlier bind stays.
        if (TextUtils.equals(userInfo.gender, "1")) {
            boyDrawable = ContextCompat.getDrawable(getActivity(), R.mipmap.nanshengbaidi);
            if (boyDrawable != null) {
                boyDrawable.setBounds(0, 0, iconSize, iconSize);
            }
        } else if (TextUtils.equals(userInfo.gender, "2")) {
            girlDrawable = ContextCompat.getDrawable(getActivity(), R.mipmap.nvshengbaidi);
            if (girlDrawable != null) {
                girlDrawable.setBounds(0, 0, iconSize, iconSize);
            }
        }

        // At most one of the two is non-null, since only one gender branch can run.
        Drawable drawable = boyDrawable != null ? boyDrawable : girlDrawable;
        if (drawable != null) {
            nameTextView.setCompoundDrawables(null, null, drawable, null);
        }

        //设置用户个性签名
        String signature = TextUtils.isEmpty(userInfo.signature) ? "未填写" : userInfo.signature;
        signTextView.setText(signature);
    }

    @Override
    public void onClick(View v) {
        // The avatar, name, signature and the row holding them all share one action.
        switch (v.getId()) {
            case R.id.iv_head:
            case R.id.tv_name:
            case R.id.tv_sign:
            case R.id.ll_my_info:
                if (userInfo != null) {
                    Intent intentDetail = new Intent(getActivity(), UserDetailActivity.class);
                    startActivity(intentDetail);
                }
                break;
            case R.id.option_setting:
                Intent intentSetting = new Intent(getActivity(), SettingActivity.class);
                startActivity(intentSetting);
                break;
            case R.id.option_my_wallet:
                Intent intentMyWallet = new Intent(getActivity(), MyWalletActivity.class);
                startActivity(intentMyWallet);
                break;
            case R.id.option_more_services:
                Intent intentMoreServices = new Intent(getActivity(), MoreServicesActivity.class);
                startActivity(intentMoreServices);
                break;
            case R.id.option_education_platform_link:
                // Without a loaded advertisement the tap starts a fetch that opens the page on
                // success; a failed fetch is only logged, so the tap then shows nothing.
                if (advertisement == null) {
                    loadAdvertisement(true);
                } else {

                    // Same WebViewParameter settings as in loadAdvertisement; keep the two in
                    // step.
                    WebViewParameter parameter = new WebViewParameter();
                    parameter.showWebPageTitle = true;
                    parameter.showProgress = true;
                    parameter.reloadable = true;
                    parameter.url = advertisement.url;
                    parameter.canHistoryGoBackOrForward = true;
                    WebViewActivity.showActivity(getActivity(), parameter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on first display and when the host resumes; showing or hiding the tab goes through
     * onHiddenChanged instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The status bar is recoloured with light text only when activity.getPosition() returns 1.
        if (activity.getPosition() == 1) {
            SystemBarTintUtil.setStatusBarColor(activity, R.color.c_FF0628, true);
            SystemBarTintUtil.setStatusBarDarkFont(activity, false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Show/hide transactions call this instead of onResume, so the status bar and refresh
        // logic are repeated here.
        if (!hidden) {
            if (activity.getPosition() == 1) {
                SystemBarTintUtil.setStatusBarColor(activity, R.color.c_FF0628, true);
                SystemBarTintUtil.setStatusBarDarkFont(activity, false);
            }
            // E.g. last update at t and shown again at t+90 s gives 90000 > 60000, so a reload; at
            // t+30 s nothing is fetched.
            if (System.currentTimeMillis() - UserUtil.getUserInfoLastUpdateTimestamp() > 1 * 60 * 1000) {
                loadUserInfo();
            }
        }
    }

    @SuppressLint("CheckResult")
    private void loadUserInfo() {
        // Dismissed in both the success and the error consumer.
        LoadDialog.show(getActivity());
        // handleResponse turns the BaseResponse into a UserInfo; any exception it throws reaches
        // the error consumer, which logs it, dismisses the dialog and toasts the message.
        RetrofitManager.getInstance()
                .get(UserApi.class)
                .getUserDetail(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map((Function<BaseResponse<UserInfo>, UserInfo>) ResponseHandler::handleResponse)
                .subscribe((Consumer<UserInfo>) new Consumer<UserInfo>() {
                    @Override
                    public void accept(UserInfo result) {
                        LoadDialog.dismiss();
                        // Stores the user globally, persists the avatar, binds the views and then
                        // records the time that onHiddenChanged compares against.
                        UserInfoHolder.setCurrentUser(result);
                        UserUtil.saveUserAvatar(result.avatar);
                        bindUserInfo(result);
                        UserUtil.saveUserInfoLastUpdateTimestamp(System.currentTimeMillis());
                    }
                }, (Consumer<Throwable>) e -> {
                    Timber.tag(TAG).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
        // Started right after the user request is subscribed, without waiting for its result;
        // false means the bean is stored without opening a page.
        loadAdvertisement(false);
    }

    @SuppressLint("CheckResult")
    private void loadAdvertisement(boolean openWebPage) {
        RetrofitManager.getInstance()
                .get(ParentApi.class)
                .getAdvertisingPicture(GlobalTokenHolder.getToken())
                .map((Function<BaseResponse<AdvertisingPictureResponse.DataBean>, AdvertisingPictureResponse.DataBean>) ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe((Consumer<AdvertisingPictureResponse.DataBean>) dataBean -> {
                    if (dataBean != null) {
                        advertisement = dataBean;
                        // True only when the fetch came from a tap on the option, so the page
                        // opens as soon as the URL is known.
                        if (openWebPage) {
                            WebViewParameter parameter = new WebViewParameter();
                            parameter.showWebPageTitle = true;
                            parameter.showProgress = true;
                            parameter.reloadable = true;
                            parameter.url = advertisement.url;
                            parameter.canHistoryGoBackOrForward = true;
                            WebViewActivity.showActivity(getActivity(), parameter);
                        }
                    }
                }, (Consumer<Throwable>) error -> Timber.tag(TAG).e(error));
    }

    /**
     * Main-thread delivery lets the handler touch views; being sticky, an event posted while
     * unregistered still arrives when onStart registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUserInfoChangedEvent(UserInfoChangedEvent event) {
        loadUserInfo();
    }
}
