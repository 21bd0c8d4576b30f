/*
 * Drives the home screen for two roles, parent (1) and teacher (2), and builds it from one top
 * item in a RecyclerView. loadData reads the cached user and either shows one of several empty
 * panels or starts loading. Parents load the baby list, then the selected baby's detail, then its
 * notifications and badges. Teachers load school info. Every result lands in shared fields such as
 * babyDetail, babyList, optionItems, notifyData and the badge counts, which bindTopItem reads each
 * time refreshMainAdapter or a badge callback redraws the adapter. The scroll offset fades the
 * title bar and shows a scroll-to-top button. While the fragment is visible a 30-second timer
 * polls the badges, and EventBus events received between onStart and onStop trigger reloads.
 */
package com.dortaria.backhome.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.application.UserInfoHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.community.activity.CommunityMainActivity;
import com.dortaria.backhome.community.activity.DynamicDetailActivity;
import com.dortaria.backhome.community.activity.TopicListActivity;
import com.dortaria.backhome.community.api.result.DynamicItemBean;
import com.dortaria.backhome.community.util.NotifyHelper;
import com.dortaria.backhome.community.widget.DynamicItemDecoration;
import com.dortaria.backhome.community.widget.IgnoreExceptionLinearLayoutManager;
import com.dortaria.backhome.event.JoinSchoolEvent;
import com.dortaria.backhome.event.LoginEvent;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.parent.activity.AddBabyActivity;
import com.dortaria.backhome.parent.activity.AddBabyClassActivity;
import com.dortaria.backhome.parent.activity.BabyDetailActivity;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.AdvertisingPictureResponse;
import com.dortaria.backhome.parent.api.result.BabyDetailResponse;
import com.dortaria.backhome.parent.api.result.BabyListResponse;
import com.dortaria.backhome.parent.api.result.NotifyResponse;
import com.dortaria.backhome.parent.event.BabyEvent;
import com.dortaria.backhome.util.OptionViewHelper;
import com.dortaria.backhome.util.PopupWindowHelper;
import com.dortaria.backhome.util.UserRoleHelper;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.recyclerview.AbstractRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.MultiItemTypeAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.base.ItemViewDelegate;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.sysbar.SystemBarTintUtil;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.SPUtil;
import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * 首页内容组合。以顶部信息面板为主要提示内容。
 */

public class SchoolFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
        , NotifyHelper.NotifyCallback, CommonPopupWindow.ViewInterface, AbstractRecyclerViewAdapter.OnItemClickListener,
        LoadMoreWrapper.OnLoadListener {
    /**
     * Tag for every Timber log call in this class.
     */
    private static final String TAG = "SchoolFragment";

    /**
     * Host activity, cast in onCreate. It is used for the alarm button, top-icon alpha, the
     * current tab position and as the fallback target for unmatched clicks.
     */
    private MainActivity mainActivity;
    private View titleBar;
    private TextView titleText;
    private View scrollToTopView;
    /**
     * Set when the scroll-to-top button is showing, so its scale animation runs only once each
     * time the offset crosses 300 px.
     */
    private boolean scrollTopShown;

    /**
     * Down arrow used while the title bar is transparent, and black arrow used once it is fully
     * opaque. initViews gives both bounds because setCompoundDrawables draws nothing without them.
     */
    private Drawable arrowDrawableDown;
    private Drawable arrowDrawableBlack;

    /**
     * Arrow currently shown beside the title. updateTitleByScroll changes it and getArrowDrawable
     * exposes it.
     */
    private Drawable currentArrowDrawable;

    /**
     * Subscription to the 30-second badge poll. It is created when the fragment is shown and
     * disposed when it is hidden.
     */
    private Disposable timerDisposable;

    /**
     * Role chooser popup. PopupWindowHelper creates it on a title tap and gets it back on later
     * taps, and the tv_parent and tv_teacher clicks dismiss it.
     */
    private CommonPopupWindow rolePopupWindow;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;
    private Button addBabyButton;
    private Button addSchoolButton;
    /**
     * Created by the first refreshMainAdapter call. Every later change only calls
     * notifyDataSetChanged on it.
     */
    private MultiItemTypeAdapter<Object> mainAdapter;
    /**
     * Backing list of mainAdapter. resetMainItems and the empty-class paths leave exactly one
     * placeholder in it, which becomes the single top item at position 0.
     */
    private final List<Object> mainItems = new ArrayList<>();
    /**
     * Latest advert from loadAdvertisement. A null response never replaces it, and it is drawn
     * only for parents and only when its image string is non-empty.
     */
    private AdvertisingPictureResponse.DataBean advertisement;
    /**
     * Becomes true after the first refreshMainAdapter call. onHiddenChanged reloads only while it
     * is still false.
     */
    private boolean contentLoaded;

    /**
     * Detail of the baby currently selected. It stays null until the first detail arrives and is
     * cleared when that baby is removed. The parent info panel, option list, notify request and
     * badge refresh all depend on it.
     */
    private BabyDetailResponse.DataBean babyDetail;

    /**
     * Babies of a parent user. The horizontal baby strip's adapter uses this same list, so
     * clearing and refilling it shows up on the next bind.
     */
    private final List<BabyListResponse.DataBean> babyList = new ArrayList<>();

    private CommonRecyclerViewAdapter<OptionViewHelper.OptionItem> optionAdapter;
    /**
     * Option buttons rebuilt by buildOptionItems. This same list instance is handed to
     * optionAdapter.
     */
    private final List<OptionViewHelper.OptionItem> optionItems = new ArrayList<>();
    /**
     * Each listener is kept in a field so bindTopItem can remove it before adding it again, which
     * leaves one registration per RecyclerView across repeated binds.
     */
    private OnRecyclerViewItemClickListener optionItemClickListener;
    private OnRecyclerViewItemClickListener babyItemClickListener;
    /**
     * Role in use: 1 is parent and 2 is teacher. onCreate sets it from the arguments or
     * preferences, initViews then replaces it with UserUtil's stored role, and role switches
     * change it later.
     */
    private int userRoleType;

    /**
     * True when the school's type equals 1. It changes which option position holds the bulletin
     * badge: 7 when true, 6 when false.
     */
    private boolean schoolTypeOne;

    /**
     * Counts delivered by the NotifyHelper callbacks. They control the invitation dot and the
     * teacher badge on option 2.
     */
    private int invitationCount, pendingCount;

    /**
     * Baby-specific counts from loadNotify. The dynamic and bulletin fields drive two option
     * badges and are set to zero locally when those options are tapped.
     */
    private NotifyResponse.DataBean notifyData;

    /**
     * Stored by onNewDynamicMessage, which also redraws the top item.
     */
    private boolean hasNewDynamic;

    /**
     * Read by the parent badge on option 0.
     */
    private boolean hasNewMessage;
    private boolean hasUnreadFlag;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host is any other activity.
        mainActivity = (MainActivity) getActivity();
        // Arguments written by newInstance take precedence, and stored preferences are the
        // fallback with a default of 0. initViews overwrites this value right after onCreateView
        // begins.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userRoleType = bundle.getInt("user_type");
        } else {
            userRoleType = (int) SPUtil.get(getActivity(), "user_type_value_selected", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_school, container, false);
        // Must run before setListeners, which attaches listeners to the views that initViews looks
        // up.
        initViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the teacher role shows the activity's alarm button. showEmptySchool later hides it
        // again if the teacher has no school.
        if (userRoleType == 2) { //班主任
            if (mainActivity != null) {
                mainActivity.setAlarmButtonVisible(true);
            }
        } else {
            if (mainActivity != null) {
                mainActivity.setAlarmButtonVisible(false);
            }
        }
        // Passing true lets loadData show the role picker for users who are neither teacher nor
        // parent.
        loadData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop. Because the handlers below are sticky, the last
        // posted event of each type is delivered again on every registration, so coming back to
        // the foreground can rerun those reloads.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void initViews(View view) {
        // 10 by 9 dp, converted to pixels, used as the arrow bounds.
        int iconWidth = DensityUtil.dp2px(getActivity(), 10);
        int iconHeight = DensityUtil.dp2px(getActivity(), 9);
        arrowDrawableDown = getResources().getDrawable(R.mipmap.shouyesanjiaoxing);
        arrowDrawableBlack = getResources().getDrawable(R.mipmap.shouyesanjiaoxinghei);
        arrowDrawableDown.setBounds(0, 0, iconWidth, iconHeight);
        arrowDrawableBlack.setBounds(0, 0, iconWidth, iconHeight);
        // Starts with the down arrow to match the transparent title at scroll offset 0.
        currentArrowDrawable = arrowDrawableDown;

        titleBar = view.findViewById(R.id.title);
        titleText = view.findViewById(R.id.tv_title);

        addBabyButton = view.findViewById(R.id.btn_add);
        addSchoolButton = view.findViewById(R.id.btn_add_school);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);

        scrollToTopView = view.findViewById(R.id.iv_scroll_to_top);
        // Stays hidden until updateScrollTopButton sees an offset above 300 px.
        scrollToTopView.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.rv_index);
        recyclerView.setLayoutManager(new IgnoreExceptionLinearLayoutManager(getActivity()));
        // Spacing values are converted from dp to pixels before they are passed to the decoration.
        recyclerView.addItemDecoration(new DynamicItemDecoration(DensityUtil.dp2px(getActivity(), 10),
                DensityUtil.dp2px(getActivity(), 0.5f), 2, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        // Replaces the role chosen in onCreate with the role stored by UserUtil. The title below
        // shows the matching display text.
        userRoleType = UserUtil.getUserRoleType();
        applyRoleTitle(userRoleType, UserUtil.getUserRoleTypeDisplay(), currentArrowDrawable,
                false);
    }

    private void setListeners() {
        titleText.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        scrollToTopView.setOnClickListener(this);

        addBabyButton.setOnClickListener(this);
        addSchoolButton.setOnClickListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Total pixels scrolled since the top. The same value drives the scroll-to-top
                // button and the title fade.
                int yDistance = recyclerView.computeVerticalScrollOffset();
                Timber.tag(TAG).d("yDistance = %s", yDistance);

                updateScrollTopButton(yDistance);
                updateTitleByScroll(yDistance);

                // getChildAt(0) is the first visible child, so its top goes below zero once the
                // list scrolls down. Pull-to-refresh is therefore allowed only at the very top,
                // and also when there are no children.
                int topDistance = recyclerView.getChildCount() == 0 ? 0 : recyclerView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(topDistance >= 0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Activity activity = getActivity();
                if (activity != null) {
                    // Activity.isDestroyed needs API 17, so on older devices image loading is
                    // never paused or resumed here. The destroyed check keeps Glide from being
                    // called for a dead activity.
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (!activity.isDestroyed()) {
                            // Pauses image requests while the list moves and resumes them once it
                            // settles, which keeps scrolling smooth.
                            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                                Glide.with(activity).pauseRequests();
                            } else {
                                Glide.with(activity).resumeRequests();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Chooses a screen state from the cached user. With no user it does nothing. When showProgress
     * is true and the user is neither teacher nor parent, it shows the role picker and stops.
     * Otherwise parents load babies and the advert, and teachers load school info. Refresh paths
     * pass false, so they skip the role-picker check.
     */
    public void loadData(boolean showProgress) {
        UserInfo userInfo = UserUtil.getUserInfo();
        if (userInfo == null) {
            return;
        }
        if (showProgress && !userInfo.is_teacher && !userInfo.is_parent) {
            showEmptyNotTeacherParent(true);
            return;
        }
        showEmptyNotTeacherParent(false);

        // Example: role 2 with is_teacher false shows the no-school panel here, and the role-2
        // branch below shows it again instead of loading.
        if (!userInfo.is_teacher && userRoleType == 2) {
            showEmptySchool(true);
        } else {
            showEmptySchool(false);
        }
        if (userRoleType == 1) {
            loadBabyList();
            loadAdvertisement();
        } else if (userRoleType == 2) {
            // Inside this branch userRoleType is already 2, so only the teacher flag decides
            // between the panel and loading.
            if (!userInfo.is_teacher || userRoleType != 2) {
                showEmptySchool(true);
            } else {
                loadSchoolInfo();
            }

        }
        // On a parent's first load babyDetail is still null, so this sends nothing. loadBabyDetail
        // fills it in and refreshes the badges then.
        refreshNotifyStatus();
    }

    @SuppressLint("CheckResult")
    private void refreshUserInfo() {
        swipeRefreshLayout.setRefreshing(true);
        RetrofitManager.getInstance().get(UserApi.class)
                .getUserDetail(GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(userInfo -> {
                    UserInfoHolder.setCurrentUser(userInfo);
                    UserUtil.saveUserInfoJSON(userInfo);
                    UserUtil.saveUserAvatar(userInfo.avatar);
                    UserUtil.saveUserInfoLastUpdateTimestamp(System.currentTimeMillis());
                    swipeRefreshLayout.setRefreshing(false);
                    // Runs only after the cache is updated, so the teacher and parent checks in
                    // loadData see the new flags.
                    loadData(false);
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    swipeRefreshLayout.setRefreshing(false);
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Parents take the school-type flag from the selected baby, which is false when there is no
     * baby or no school. Teachers use schoolTypeOne from loadSchoolInfo. Any other role is left
     * with an empty option list.
     */
    private void buildOptionItems() {
        optionItems.clear();
        if (userRoleType == 1) {
            optionItems.addAll(OptionViewHelper.createOptionList(userRoleType,
                    babyDetail != null && babyDetail.school != null && babyDetail.school.type
                            == 1));
        } else if (userRoleType == 2) {
            optionItems.addAll(OptionViewHelper.createOptionList(userRoleType, schoolTypeOne));
        }
    }

    @SuppressLint("CheckResult")
    private void loadBabyList() {
        LoadDialog.show(getActivity());
        RetrofitManager.getInstance().get(ParentApi.class)
                .getBabyList(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBeans -> {
                    LoadDialog.dismiss();
                    // Both outcomes close the dialog and the pull-to-refresh spinner, so neither
                    // is left showing.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // The list is cleared before it is refilled, so babies removed on the server
                    // also disappear from the strip.
                    babyList.clear();
                    if (dataBeans != null && !dataBeans.isEmpty()) {
                        showEmptyBaby(false);
                        babyList.addAll(dataBeans);
                        if (babyDetail == null) {
                            loadBabyDetail(babyList.get(0).baby_id, true);
                        } else {
                            loadBabyDetail(babyDetail.baby_id, true);
                        }
                    } else {
                        showEmptyBaby(true);
                    }
                }, throwable -> {
                    LoadDialog.dismiss();
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    Timber.tag(TAG).e(throwable);
                    showShortToast(throwable.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void loadBabyDetail(int babyId, final boolean reload) {
        LoadDialog.show(getActivity());
        RetrofitManager.getInstance().get(ParentApi.class)
                .getBabyDetail(String.valueOf(babyId), GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                    LoadDialog.dismiss();
                    // Whichever branch runs next, mainItems ends up holding exactly one
                    // placeholder.
                    resetMainItems();
                    babyDetail = dataBean;
                    if (babyDetail.school == null && babyDetail.class_info ==
                            null) {
                        mainItems.clear();
                        mainItems.add(new Object());
                    }

                    schoolTypeOne = dataBean.school != null && dataBean.school.type == 1;
                    // Keeps the horizontal baby strip in step with detail edits without fetching
                    // the list again.
                    int babyIndex = findBabyIndex(babyDetail.baby_id);
                    if (babyIndex >= 0) {
                        BabyListResponse.DataBean babyFromList = babyList.get(babyIndex);
                        babyFromList.avatar = babyDetail.avatar;
                        babyFromList.name = babyDetail.name;
                        babyFromList.nickname = babyDetail.nickname;
                    }
                    buildOptionItems();
                    refreshMainAdapter();
                    recyclerView.scrollToPosition(0);

                    // Notifications and badges are fetched only after the detail arrives, because
                    // the requests need the selected baby_id.
                    loadNotify();
                    refreshNotifyStatus();
                }, throwable -> {
                    LoadDialog.dismiss();
                    Timber.tag(TAG).e(throwable);
                    showShortToast(throwable.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void loadNotify() {
        if (babyDetail != null) {
            RetrofitManager.getInstance().get(ParentApi.class)
                    .getNotify(String.valueOf(babyDetail.baby_id), GlobalTokenHolder.getToken())
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(dataBean -> {
                        notifyData = dataBean;
                        if (dataBean.bulletin > 0 || dataBean.dynamic > 0) {
                            refreshMainAdapter();
                        }
                    }, throwable -> Timber.tag(TAG).e(throwable));
        }
    }

    @SuppressLint("CheckResult")
    private void loadAdvertisement() {
        RetrofitManager.getInstance().get(ParentApi.class)
                .getAdvertisingPicture(GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(ad -> {
                    if (ad != null) {
                        advertisement = ad;
                        refreshMainAdapter();
                    }
                }, throwable -> Timber.tag(TAG).e(throwable));
    }

    /**
     * hideEmptyViews runs first, so at most one empty panel is visible. When showing,
     * applyRoleTitle's light theme is immediately replaced by the red-background, white-text
     * colors, so the order of these calls decides what is seen.
     */
    private void showEmptyBaby(boolean showEmpty) {
        hideEmptyViews();
        View baseView = getView();
        if (baseView != null) {
            View emptyView = baseView.findViewById(R.id.ll_empty_baby);
            if (showEmpty) {
                applyRoleTitle(UserUtil.getUserRoleType(),
                        UserUtil.getUserRoleTypeDisplay(), currentArrowDrawable, true);
                setTitleVisible(true);
                mainActivity.updateTopIcons(255);
                applyTitleColorsSimple(getResources().getColor(R.color.c_FF0628),
                        Color.WHITE, arrowDrawableDown);
                swipeRefreshLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                setTitleVisible(false);
                mainActivity.updateTopIcons(0);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the add-class panel and the option card inside the bound top item. The
     * fragment-level empty panels are hidden first, and then this holder's own visibility is set.
     */
    private void setBabyClassEmpty(CommonRecyclerViewHolder holder, boolean empty) {
        hideEmptyViews();
        holder.setVisible(R.id.ll_empty_baby_class, empty);
        holder.setVisible(R.id.card_option, !empty);
        if (empty) {
            // An empty class collapses mainItems back to a single placeholder.
            mainItems.clear();
            mainItems.add(new Object());
        }
    }

    /**
     * Same panel switching as showEmptyBaby for the no-school panel. The reload button is wired on
     * every call. For teachers the alarm button is shown exactly when the panel is hidden.
     */
    private void showEmptySchool(boolean showEmpty) {
        hideEmptyViews();
        View baseView = getView();
        if (baseView != null) {
            View emptyView = baseView.findViewById(R.id.ll_empty_school);
            emptyView.findViewById(R.id.btn_reload).setOnClickListener(this);
            if (showEmpty) {
                applyRoleTitle(UserUtil.getUserRoleType(),
                        UserUtil.getUserRoleTypeDisplay(), currentArrowDrawable, true);
                setTitleVisible(true);
                mainActivity.updateTopIcons(255);
                applyTitleColorsSimple(getResources().getColor(R.color.c_FF0628),
                        Color.WHITE, arrowDrawableDown);
                swipeRefreshLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                setTitleVisible(false);
                mainActivity.updateTopIcons(0);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
        if (userRoleType == 2) {
            mainActivity.setAlarmButtonVisible(!showEmpty);
        }
    }

    /**
     * The role picker hides the title bar completely while it is visible. Both role buttons are
     * wired on every call.
     */
    private void showEmptyNotTeacherParent(boolean showEmpty) {
        hideEmptyViews();
        View baseView = getView();
        if (baseView != null) {
            View emptyView = baseView.findViewById(R.id.ll_empty_not_teacher_not_parent);
            emptyView.findViewById(R.id.btn_parent).setOnClickListener(this);
            emptyView.findViewById(R.id.btn_teacher).setOnClickListener(this);
            if (showEmpty) {
                setTitleVisible(false);
                swipeRefreshLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                setTitleVisible(true);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides all four empty panels. findViewById also searches the RecyclerView's children, so the
     * add-class panel of the bound item is hidden too.
     */
    private void hideEmptyViews() {
        View view = getView();
        if (view != null) {
            View notTeacherParentView = view.findViewById(R.id.ll_empty_not_teacher_not_parent);
            View babyEmptyView = view.findViewById(R.id.ll_empty_baby);
            View schoolEmptyView = view.findViewById(R.id.ll_empty_school);
            View babyClassEmptyView = view.findViewById(R.id.ll_empty_baby_class);
            notTeacherParentView.setVisibility(View.GONE);
            babyEmptyView.setVisibility(View.GONE);
            schoolEmptyView.setVisibility(View.GONE);
            babyClassEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The first call builds the adapter with one delegate that matches only position 0. That is
     * why mainItems is kept to one placeholder. Later calls just redraw.
     */
    private synchronized void refreshMainAdapter() {
        if (mainAdapter == null) {
            mainAdapter = new MultiItemTypeAdapter<>(getActivity(), mainItems);
            mainAdapter.addItemViewDelegate(new ItemViewDelegate<Object>() {
                @Override
                public int getItemViewLayoutId() {
                    return R.layout.item_school_home_top;
                }

                @Override
                public boolean isForViewType(Object o, int position) {
                    return position == 0;
                }

                @Override
                public void convert(CommonRecyclerViewHolder holder, Object o, int position) {
                    bindTopItem(holder);
                }
            });
            recyclerView.setAdapter(mainAdapter);
        } else {
            mainAdapter.notifyDataSetChanged();
        }
        // Any successful redraw, even one caused only by the advert or notifications, counts as
        // loaded for onHiddenChanged.
        contentLoaded = true;
    }

    /**
     * Rebinds the whole top item on every redraw: role-specific info panel, click wiring, option
     * grid and badges, baby strip and advert. It reads the shared fields at bind time, so updating
     * a field and calling notifyDataSetChanged is enough to refresh the view.
     */
    private void bindTopItem(CommonRecyclerViewHolder holder) {
        switch (userRoleType) {
            case 2:
                //老师角色不显示宝宝信息面板
                holder.setVisible(R.id.card_info, false);
                break;
            case 1:
                holder.setVisible(R.id.card_info, true);
                break;
        }
        if (userRoleType == 1 && babyDetail != null) {
            ImageLoader.loadImageCircle(holder.getView(R.id.iv_head), babyDetail.avatar);
            holder.setText(R.id.tv_name, babyDetail.name);
            //没有班级又没有学校，则显示添加班级面板
            if (babyDetail.school ==
                    null && babyDetail.class_info == null) {
                holder.setText(R.id.tv_school, "未加入班级");
                setBabyClassEmpty(holder, true);
            } else {
                setBabyClassEmpty(holder, false);
                // School and class names are joined with no separator. Example: school A and class
                // B produce "AB".
                String temp = "";
                if (babyDetail.school != null) {
                    temp += babyDetail.school.name;
                }
                if (babyDetail.class_info != null) {
                    temp += babyDetail.class_info.name;
                }
                holder.setText(R.id.tv_school, temp);
            }
        }

        // All top-item clicks go to onClick below.
        holder.setOnClickListener(R.id.rl_info, this);
        holder.setOnClickListener(R.id.tv_add_baby, this);
        holder.setOnClickListener(R.id.btn_add_class, this);
        holder.setOnClickListener(R.id.tv_dynamic_more, this);
        holder.setOnClickListener(R.id.tv_all, this);

        // Covers a bind that happens before any load has built the options, such as one triggered
        // by the advert arriving first.
        if (optionItems.isEmpty()) {
            buildOptionItems();
        }
        CardView optionCard = holder.getView(R.id.card_option);
        RecyclerView optionRecyclerView = holder.getView(R.id.rv_option);
        optionRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false));
        // The listener is created once around the first option RecyclerView. Later binds remove it
        // before adding it back, so a touch is handled once.
        if (optionItemClickListener != null) {
            optionRecyclerView.removeOnItemTouchListener(optionItemClickListener);
        } else {
            optionItemClickListener = new OnRecyclerViewItemClickListener(optionRecyclerView) {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh) {
                    // For parents, tapping the dynamic option (position 1) or the bulletin option
                    // (7 or 6, chosen by schoolTypeOne) sets that count to zero and redraws. This
                    // matches the badge positions in the option adapter. Example: schoolTypeOne
                    // false, tap 6, bulletin 3 becomes 0 and the dot disappears.
                    if (userRoleType == 1) {
                        int pos = vh.getAdapterPosition();
                        boolean update = false;
                        if (pos == 1 && notifyData != null && notifyData.dynamic > 0) {
                            notifyData.dynamic = 0;
                            update = true;
                        }
                        if ((schoolTypeOne && pos == 7 || !schoolTypeOne && pos == 6) && notifyData != null && notifyData.bulletin > 0) {
                            notifyData.bulletin = 0;
                            update = true;
                        }
                        if (update) {
                            mainAdapter.notifyDataSetChanged();
                        }
                    }
                    // Mapping the position to an action is left to UserRoleHelper, which gets the
                    // role, the baby and the school-type flag.
                    UserRoleHelper.handleOptionClick(getActivity(), userRoleType, vh.getAdapterPosition(),
                            babyDetail, schoolTypeOne);
                }

                @Override
                public void onItemLongClick(RecyclerView.ViewHolder vh) {

                }
            };
        }
        optionRecyclerView.addOnItemTouchListener(optionItemClickListener);

        if (userRoleType == 1) {
            // The invitation dot appears once onBabyInviteCount has reported more than zero.
            holder.setVisible(R.id.view_new_invitation_notify, invitationCount > 0);

            RecyclerView babyRecyclerView = holder.getView(R.id.rv_baby);
            if (babyItemClickListener != null) {
                babyRecyclerView.removeOnItemTouchListener(babyItemClickListener);
            } else {
                babyItemClickListener = new OnRecyclerViewItemClickListener(babyRecyclerView) {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder vh) {
                        int pos = vh.getAdapterPosition();
                        // Tapping the selected baby does nothing. For another baby the old counts
                        // are dropped first, so its badges vanish until loadNotify returns for the
                        // new baby.
                        if (babyDetail != null && babyDetail.baby_id == babyList.get(pos).baby_id) {
                            return;
                        }
                        notifyData = null;
                        loadBabyDetail(babyList.get(pos).baby_id, true);
                    }

                    @Override
                    public void onItemLongClick(RecyclerView.ViewHolder vh) {

                    }
                };
            }
            babyRecyclerView.addOnItemTouchListener(babyItemClickListener);
            babyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            //禁止回弹
            babyRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            // A new strip adapter is built on each bind, straight over babyList.
            babyRecyclerView.setAdapter(new CommonRecyclerViewAdapter<BabyListResponse.DataBean>(getActivity(),
                    R.layout.item_baby_list,
                    babyList) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, BabyListResponse.DataBean dataBean, int position) {
                    holder.setText(R.id.tv_name, dataBean.name);
                    ImageLoader.loadImageCircle(holder.getView(R.id.iv_head), dataBean.avatar);
                }
            });
            //调整选项按钮列表到原有的位置
            FrameLayout.LayoutParams cardLayoutParams = (FrameLayout.LayoutParams) optionCard.getLayoutParams();
            // Parents keep the option card at its layout position with 0 dp. Teachers, which have
            // no info panel, get 90 dp instead.
            cardLayoutParams.topMargin = DensityUtil.dp2px(getActivity(), 0);
            optionCard.setLayoutParams(cardLayoutParams);
        } else {
            holder.setVisible(R.id.ll_empty_baby_class, false);
            holder.setVisible(R.id.card_option, true);
            //调整选项按钮列表到宝宝班级上
            FrameLayout.LayoutParams cardLayoutParams = (FrameLayout.LayoutParams) optionCard.getLayoutParams();
            cardLayoutParams.topMargin = DensityUtil.dp2px(getActivity(), 90);
            optionCard.setLayoutParams(cardLayoutParams);
        }
        // Created once with optionItems. Later binds hand the same list to setData.
        if (optionAdapter == null) {
            optionAdapter = new CommonRecyclerViewAdapter<OptionViewHelper.OptionItem>(getActivity(),
                    R.layout.item_main_command_option,
                    optionItems) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, OptionViewHelper.OptionItem dataBean, int position) {
                    holder.setText(R.id.tv_option_text, dataBean.text);
                    holder.setImageResource(R.id.iv_option_icon, dataBean.iconResId);
                    //添加未读标记
                    int pos = holder.getAdapterPosition();
                    switch (pos) {
                        case 0:
                            if (userRoleType == 1) {
                                holder.setVisible(R.id.view_new_msg_notify, hasNewMessage);
                            } else {
                                holder.setVisible(R.id.view_new_msg_notify, false);
                            }
                            break;
                        case 1:
                            if (userRoleType == 1) {
                                if (schoolTypeOne) {
                                    holder.setVisible(R.id.view_new_msg_notify, notifyData != null && notifyData.dynamic > 0);
                                } else {
                                    holder.setVisible(R.id.view_new_msg_notify, notifyData != null && notifyData.dynamic > 0);
                                }
                            } else {
                                holder.setVisible(R.id.view_new_msg_notify, false);
                            }
                            break;
                        case 2:
                            if (!schoolTypeOne) {
                                if (userRoleType == 2) {
                                    holder.setVisible(R.id.view_new_msg_notify, pendingCount > 0);
                                } else {
                                    holder.setVisible(R.id.view_new_msg_notify, false);
                                }
                            }
                            break;
                        case 6:
                            if (!schoolTypeOne) {
                                holder.setVisible(R.id.view_new_msg_notify, notifyData != null && notifyData.bulletin > 0);
                            } else {
                                holder.setVisible(R.id.view_new_msg_notify, false);
                            }
                            break;
                        case 7:
                            if (schoolTypeOne) {
                                holder.setVisible(R.id.view_new_msg_notify, notifyData != null && notifyData.bulletin > 0);
                            } else {
                                holder.setVisible(R.id.view_new_msg_notify, false);
                            }
                            break;
                        default:
                            holder.setVisible(R.id.view_new_msg_notify, false);
                            break;
                    }

                }
            };
            optionRecyclerView.setAdapter(optionAdapter);
        } else {
            optionAdapter.setData(optionItems);
        }
        ImageView advertisementView = holder.getView(R.id.iv_advertisement);
        advertisementView.setOnClickListener(this);
        // The advert is shown only for parents that have an image.
        if (userRoleType == 1) {

            if (advertisement != null && !TextUtils.isEmpty(advertisement.img)) {
                ImageLoader.loadImageByDefault(advertisementView, advertisementView,
                        advertisement.img);
                advertisementView.setVisibility(View.VISIBLE);
            } else {
                advertisementView.setVisibility(View.GONE);
            }

        } else {
            advertisementView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        loadData(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add: //宝宝家长无宝宝面板的加入宝宝的功能
                startActivity(new Intent(getActivity(), AddBabyActivity.class));
                break;
            case R.id.btn_add_class:
                // The add-class button is visible only when babyDetail has neither school nor
                // class, so babyDetail is set here.
                AddBabyClassActivity.start(getActivity(), 0, String.valueOf(babyDetail.baby_id));
                break;
            case R.id.btn_add_school:
                AddBabyClassActivity.start(getActivity(), 1, null);
                break;
            case R.id.btn_reload: //老师无学校时重新拉取用户信息
                refreshUserInfo();
                break;
            case R.id.btn_parent: { //未选择角色的家长无宝宝时选择角色
                // Saves the chosen role, hides the picker and loads that role's content without
                // the picker check.
                applyRoleTitleSimple(1, getString(R.string
                        .main_popup_role_type_parent), currentArrowDrawable);
                showEmptyNotTeacherParent(false);
                UserUtil.saveUserRoleType(getString(R.string.main_popup_role_type_parent),
                        1);
                userRoleType = 1;
                loadData(false);
            }
            break;
            case R.id.btn_teacher: { //未选择角色的老师无学校时选择角色
                applyRoleTitleSimple(2, getString(R.string
                        .main_popup_role_type_teacher), currentArrowDrawable);
                showEmptyNotTeacherParent(false);
                UserUtil.saveUserRoleType(getString(R.string.main_popup_role_type_teacher),
                        2);
                userRoleType = 2;
                loadData(false);
            }
            break;
            case R.id.iv_advertisement: {
                // Opens the advert link in the in-app web view with page title, progress bar,
                // reload and history navigation turned on.
                if (advertisement != null) {
                    WebViewParameter parameter = new WebViewParameter();
                    parameter.showWebPageTitle = true;
                    parameter.showProgress = true;
                    parameter.reloadable = true;
                    parameter.url = advertisement.url;
                    parameter.canHistoryGoBackOrForward = true;
                    WebViewActivity.showActivity(getActivity(), parameter);
                }
            }
            break;
            case R.id.iv_scroll_to_top:
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.rl_info:
                if (babyDetail != null) {
                    BabyDetailActivity.start(getActivity(), babyDetail.baby_id);
                }
                break;
            case R.id.tv_add_baby:
                startActivity(new Intent(getActivity(), AddBabyActivity.class));
                break;
            case R.id.tv_dynamic_more: {//最新动态查看更多
                TopicListActivity.launch(getActivity(), 2);
            }
            break;
            case R.id.tv_all: { //查看最新动态全部
                // Maps the role to the community screen's role string. The baby id is passed only
                // for a parent with a selected baby.
                String roleType = null;
                if (userRoleType == 1) {
                    roleType = "parent";
                } else if (userRoleType == 2) {
                    roleType = "teacher";
                }
                String babyId = null;
                if (userRoleType == 1 && babyDetail != null) {
                    babyId = String.valueOf(babyDetail.baby_id);
                }
                CommunityMainActivity.start(getActivity(), 2, roleType, babyId,
                        null);
            }
            break;
            case R.id.tv_title: { //点击修改角色类别
                // The helper is given the existing popup and returns the one it showed, so the
                // window is reused across taps.
                rolePopupWindow = PopupWindowHelper.showPopupWindowAsDropDown(getActivity(),
                        rolePopupWindow, R.layout.popup_role_type, titleText, this);
            }
            break;
            case R.id.tv_parent:
                // Updates the title, saves the role, then lets setUserRole reload only if the role
                // actually changed. updateTitleByScroll(0) returns the title to its transparent,
                // top-of-list look.
                titleText.setText(R.string.main_popup_role_type_parent);
                UserUtil.saveUserRoleType(getString(R.string.main_popup_role_type_parent),
                        1);
                rolePopupWindow.dismiss();
                setUserRole(1);
                if (mainActivity != null) {
                    mainActivity.setAlarmButtonVisible(false);
                }
                updateTitleByScroll(0);
                break;
            case R.id.tv_teacher:
                // Same steps as the parent case. Alarm-button visibility for teachers is handled
                // by showEmptySchool during the reload.
                titleText.setText(R.string.main_popup_role_type_teacher);
                UserUtil.saveUserRoleType(getString(R.string.main_popup_role_type_teacher),
                        2);
                rolePopupWindow.dismiss();
                updateTitleByScroll(0);
                setUserRole(2);
                break;
            default: //事件传递给Activity同名方法
                if (mainActivity != null) {
                    mainActivity.onClick(v);
                }
                break;
        }
    }

    /**
     * Leaves exactly one placeholder, which the position-0 delegate turns into the top item.
     */
    private void resetMainItems() {
        mainItems.clear();
        mainItems.add(new Object());
    }

    @Override
    public void onInflate(View v, int layoutResId) {
        if (layoutResId == R.layout.menu_bottom_share) {
            View wechatView = v.findViewById(R.id.tv_share_to_wechat);
            View qqView = v.findViewById(R.id.tv_share_to_qq);
            View weiboView = v.findViewById(R.id.tv_share_to_weibo);
            View momentsView = v.findViewById(R.id.tv_share_to_moments);
            View cancelView = v.findViewById(R.id.btn_share_cancel);
            wechatView.setOnClickListener(this);
            qqView.setOnClickListener(this);
            weiboView.setOnClickListener(this);
            momentsView.setOnClickListener(this);
            cancelView.setOnClickListener(this);
        } else if (layoutResId == R.layout.popup_role_type) {
            View parentView = v.findViewById(R.id.tv_parent);
            View teacherView = v.findViewById(R.id.tv_teacher);
            parentView.setOnClickListener(this);
            teacherView.setOnClickListener(this);
        }

    }

    /**
     * Public entry point that reloads with the role-picker check turned on.
     */
    public void onDataRefresh() {
        loadData(true);
    }

    @Override
    public void onFinish() {

    }

    /**
     * Switching to a different role stores it and reloads. Choosing the current role reloads
     * nothing, but a teacher without teacher status still gets the no-school panel, and a missing
     * user ends it there.
     */
    public void setUserRole(int userType) {
        if (userRoleType == userType) {
            if (userType == 2) {
                UserInfo userInfo = UserUtil.getUserInfo();
                if (userInfo == null) {
                    return;
                }
                if (!userInfo.is_teacher) {
                    showEmptySchool(true);
                }
            }
            return;
        }
        userRoleType = userType;
        loadData(false);
    }

    @SuppressLint("CheckResult")
    private void loadSchoolInfo() {
        RetrofitManager.getInstance().get(ParentApi.class)
                .getSchoolInfo(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(data -> {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    resetMainItems();
                    if (data != null) {
                        schoolTypeOne = data.type == 1;
                        buildOptionItems();
                        refreshMainAdapter();
                        recyclerView.scrollToPosition(0);
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * The three checks below read a panel's visibility. Each returns false when the fragment has
     * no view.
     */
    public boolean isNotTeacherParentShown() {
        View view = getView();
        return view != null && view.findViewById(R.id.ll_empty_not_teacher_not_parent).getVisibility() ==
                View.VISIBLE;
    }

    public boolean isSchoolEmptyShown() {
        View view = getView();
        return view != null && view.findViewById(R.id.ll_empty_school).getVisibility() == View
                .VISIBLE;
    }

    public boolean isBabyEmptyShown() {
        View view = getView();
        return view != null && view.findViewById(R.id.ll_empty_baby).getVisibility() == View
                .VISIBLE;
    }

    /**
     * Crossing 300 px upward grows the button to full scale over 200 ms, and crossing back shrinks
     * it. Repeated calls on the same side do nothing because of scrollTopShown.
     */
    public void updateScrollTopButton(int yDistance) {
        if (yDistance > 300) {
            if (!scrollTopShown) {
                scrollTopShown = true;
                ObjectAnimator.ofFloat(scrollToTopView, "ScaleX", 1).setDuration(200).start();
                ObjectAnimator.ofFloat(scrollToTopView, "ScaleY", 1).setDuration(200).start();
                scrollToTopView.setVisibility(View.VISIBLE);
            }
        } else {
            if (scrollTopShown) {
                ObjectAnimator.ofFloat(scrollToTopView, "ScaleX", 0).setDuration(200).start();
                ObjectAnimator.ofFloat(scrollToTopView, "ScaleY", 0).setDuration(200).start();
                scrollTopShown = false;
                scrollToTopView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title fades in over the first 100 px. Example: offset 50 gives alpha 0.5, alphaInt 127,
     * text grey 128 and a white background at alpha 127. At 100 px or more the background is
     * opaque white, the text is black and the arrow switches to black.
     */
    private void updateTitleByScroll(int yDistance) {
        float height = 100;
        float alpha = yDistance / height;
        if (alpha > 1) {
            alpha = 1;
        }
        int alphaInt = (int) (255 * alpha);
        int textColorInt = 255 - alphaInt;
        int textColor = Color.argb(255, textColorInt, textColorInt, textColorInt);
        int bgColor = Color.argb(alphaInt, 255, 255, 255);
        // Every value between the two ends uses the down arrow. Only full opacity selects the
        // black arrow.
        currentArrowDrawable = arrowDrawableDown;
        if (alphaInt == 0) {
            currentArrowDrawable = arrowDrawableDown;
        } else if (alphaInt == 255) {
            currentArrowDrawable = arrowDrawableBlack;
        }
        applyTitleColors(bgColor, textColor, alphaInt, currentArrowDrawable);
        // The activity's top icons fade with the same alpha.
        mainActivity.updateTopIcons(alphaInt);
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
        return false;
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        int pos = holder.getAdapterPosition();
        Object item = mainItems.get(pos);
        if (item instanceof DynamicItemBean) {
            DynamicItemBean dynamicBean = (DynamicItemBean) item;
            DynamicDetailActivity.start(getActivity(), String.valueOf(dynamicBean.post_id), 2);
        }
    }

    public Drawable getArrowDrawable() {
        return currentArrowDrawable;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (timerDisposable != null && !timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
        } else {
            if (isAdded()) {
                if (!contentLoaded) {
                    loadData(true);
                }
                timerDisposable = Observable.interval(0L, 30L, TimeUnit.SECONDS)
                        .compose(RxUtil.compose(this))
                        .subscribe(tick -> refreshNotifyStatus());
            }
        }
    }

    /**
     * Chooses the role string and target id for NotifyHelper. A parent needs a selected baby.
     * Without the role and the id nothing is requested. Results come back through the callback
     * methods below.
     */
    private void refreshNotifyStatus() {
        String role = null;
        String targetId = null;
        if (userRoleType == 1) {
            role = "parent";
        } else if (userRoleType == 2) {
            role = "teacher";
        }
        if (TextUtils.equals(role, "parent")) {
            if (babyDetail != null) {
                targetId = String.valueOf(babyDetail.baby_id);
            }
        } else if (TextUtils.equals(role, "teacher")) {
            targetId = "";
        }
        if (role != null && targetId != null) {
            NotifyHelper.refreshNotifications(role, targetId, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While any empty panel is showing its own title style is kept, so the role title is not
        // applied again.
        if (isNotTeacherParentShown() || isBabyEmptyShown() || isSchoolEmptyShown()) {
            return;
        }
        // The role title is reapplied only while MainActivity shows the school tab (position 0).
        if (mainActivity.getPosition() == 0) {
            applyRoleTitle(userRoleType, UserUtil.getUserRoleTypeDisplay(), currentArrowDrawable,
                    false);
        }
    }

    public void onNotifyCleared() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onBabyInviteCount(int count) {
        invitationCount = count;
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNewDynamicMessage(boolean hasNewDynamic) {
        this.hasNewDynamic = hasNewDynamic;
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onApplyToJoinClassCount(int count) {
        pendingCount = count;
        if (mainAdapter != null) {
            mainAdapter.notifyDataSetChanged();
        }
    }

    public void onNotifyTypeChanged(String category) {

    }

    public void onNotifyCountChanged(String category, int count) {

    }

    public void onNotifyDetailChanged(String category, String detailId, int count) {

    }

    public void onDynamicBeanChanged(DynamicItemBean dynamicItemBean) {

    }

    public void onDynamicBeanRemoved(DynamicItemBean dynamicItemBean) {

    }

    /**
     * Linear search for babyId in babyList. It returns the first matching index, or -1 when the
     * list is empty or has no match.
     */
    private int findBabyIndex(int babyId) {
        if (!babyList.isEmpty()) {
            for (int i = 0, size = babyList.size(); i < size; i++) {
                if (babyList.get(i).baby_id == babyId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * False while no baby is selected.
     */
    private boolean isCurrentBaby(int babyId) {
        return babyDetail != null && babyDetail.baby_id == babyId;
    }

    /**
     * The status bar changes only at the two ends, red with light font at 0 and white with dark
     * font at 255, so values in between keep the last setting.
     */
    private void applyTitleColors(int bgColor, int textColor, int alphaInt, Drawable
            arrowDrawable) {
        titleBar.setBackgroundColor(bgColor);
        titleText.setTextColor(textColor);
        if (alphaInt == 0) {
            SystemBarTintUtil.setStatusBarColor(getActivity(), R.color.c_FF0628, true);
            SystemBarTintUtil.setStatusBarDarkFont(getActivity(), false);
        } else if (alphaInt == 255) {
            SystemBarTintUtil.setStatusBarColor(getActivity(), R.color.white, false);
            SystemBarTintUtil.setStatusBarDarkFont(getActivity(), true);
        }
        titleText.setCompoundDrawables(null, null, arrowDrawable, null);
    }

    /**
     * Also saves the role and its display text, shows the bar and sets a red status bar with dark
     * font. emptyStyle picks dark text on white. Otherwise it uses white text on a transparent
     * bar.
     */
    private void applyRoleTitle(int roleType, String title, Drawable arrowDrawable, boolean
            emptyStyle) {
        UserUtil.saveUserRoleType(title, roleType);
        titleBar.setVisibility(View.VISIBLE);
        titleText.setText(title);
        if (emptyStyle) {
            titleText.setCompoundDrawables(null, null, arrowDrawable, null);
        } else {
            titleText.setCompoundDrawables(null, null, arrowDrawable, null);
        }
        SystemBarTintUtil.setStatusBarColor(getActivity(), R.color.c_FF0628, false);
        SystemBarTintUtil.setStatusBarDarkFont(getActivity(), true);
        applyTitleTheme(emptyStyle);
    }

    private void applyTitleTheme(boolean emptyStyle) {
        if (emptyStyle) {
            titleText.setTextColor(getResources().getColor(R.color.c_333333));
            titleBar.setBackgroundColor(Color.WHITE);
        } else {
            titleText.setTextColor(getResources().getColor(R.color.white));
            titleBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }

    private void applyTitleColorsSimple(int bgColor, int textColor, Drawable arrowDrawable) {
        titleBar.setBackgroundColor(bgColor);
        titleText.setTextColor(textColor);
        titleText.setCompoundDrawables(null, null, arrowDrawable, null);
    }

    private void setTitleVisible(boolean visible) {
        if (visible) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Same as applyRoleTitle but leaves the bar and text colors unchanged.
     */
    public void applyRoleTitleSimple(int roleType, String title, Drawable arrowDrawable) {
        UserUtil.saveUserRoleType(title, roleType);
        titleBar.setVisibility(View.VISIBLE);
        titleText.setText(title);
        titleText.setCompoundDrawables(null, null, arrowDrawable, null);
        SystemBarTintUtil.setStatusBarColor(getActivity(), R.color.c_FF0628, false);
        SystemBarTintUtil.setStatusBarDarkFont(getActivity(), true);
    }

    /**
     * Null until a parent's baby detail has loaded.
     */
    public BabyDetailResponse.DataBean getCurrentBabyDetail() {
        return babyDetail;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBabyEvent(BabyEvent babyEvent) {
        switch (babyEvent.type) {
            case "type_modified":
                if (userRoleType == 1) {
                    int index = findBabyIndex(babyEvent.value);
                    if (index >= 0 && isCurrentBaby(babyEvent.value)) {
                        loadBabyDetail(babyEvent.value, false);
                    }
                }
                break;
            case "type_removed": {
                if (userRoleType == 1) {
                    if (babyDetail != null && babyDetail.baby_id == babyEvent.value) {
                        babyDetail = null;
                    }
                    int index = findBabyIndex(babyEvent.value);
                    if (index >= 0) {
                        babyList.remove(index);
                        loadData(false);
                    }
                }
            }
            break;
            case "type_created":
            case "type_invited": {
                if (userRoleType == 1) {
                    loadBabyList();
                }
            }
            break;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginEvent(LoginEvent loginEvent) {
        loadData(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onJoinSchoolEvent(JoinSchoolEvent joinSchoolEvent) {
        // The empty school panel is hidden before the reload. The user record is fetched again
        // first, because loadData shows the panel again while the cached user is not a teacher.
        showEmptySchool(false);
        refreshUserInfo();
    }

    /**
     * Stores the role under the key that onCreate reads.
     */
    public static SchoolFragment newInstance(int userType) {
        SchoolFragment fragment = new SchoolFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("user_type", userType);
        fragment.setArguments(bundle);
        return fragment;
    }
}
