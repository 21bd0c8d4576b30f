/*
 * Shows a paged, pull-to-refresh list of dynamic entries in one of two modes set by the user_type
 * extra: 1 loads a baby's entries by baby_id, and 2 first loads the teacher's class list and then
 * the entries of the chosen class. loadBabyDynamics and loadStudentDynamics request pages and
 * store the results in the shared dynamicItems, currentPage and noMoreData fields. Both then call
 * showDynamicList, which builds the adapter inside a LoadMoreWrapper or updates it. In mode 2 the
 * title opens a class picker that changes classId and refreshes, the right button opens
 * AssignmentActivity for a result, and an entry's owner can delete it through a popup and a
 * confirm dialog.
 */
package com.dortaria.backhome.teacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.ImagePagerActivity;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ClassListResponse;
import com.dortaria.backhome.teacher.api.result.StudentDynamicResponse;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PopupWindowHelper;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.RecyclerViewUtil;
import com.bigkoo.pickerview.OptionsPickerView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * 对于老师来说是班级作业，对于家长来说是作业动态
 */
public class StudentClassDynamicActivity extends BaseAppActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapper.OnLoadListener, OptionsPickerView.OnOptionsSelectListener {
    /**
     * Tag used for every Timber error log in this screen.
     */
    private static final String logTag = "StudentClassDynamic";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_student_class_dynamic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are checked before super.onCreate. A bad mode or a missing baby id then fails
        // at once, before the layout is built or any request runs.
        userType = getIntent().getIntExtra("user_type", 0);
        if (userType != 1 && userType != 2)
            throw new IllegalArgumentException("userType is illegal");

        babyId = getIntent().getStringExtra("baby_id");
        // Mode 1 builds every request from babyId, so an empty id is rejected here rather than
        // sent to the server.
        if (userType == 1 && TextUtils.isEmpty(babyId))
            throw new NullPointerException("babyId cannot be null or empty when userType is USER_TYPE_PARENT");

        // The order matters: the base class sets the layout, initViews looks up views in it,
        // bindListeners needs those views, and loadData needs the listeners and the refresh layout
        // in place.
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        loadData();
    }

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    /**
     * Built once, on the first call to showDynamicList. Later calls pass it the same dynamicItems
     * list again.
     */
    private CommonRecyclerViewAdapter<StudentDynamicResponse.DataBean.ItemBean> adapter;
    private LoadMoreWrapper loadMoreWrapper;
    /**
     * Decoration shared by every nested image list. Each bind removes it before adding it, so the
     * same instance never stacks on a recycled row.
     */
    private SpaceItemDecoration spaceDecoration;

    private TextView titleView;
    /**
     * Set only in mode 2. In mode 1 it stays null, and bindListeners and onClick check for that.
     */
    private Button rightButton;

    // 1: 家长, 2: 老师
    private int userType;
    private String babyId;
    /**
     * Zero until the class list arrives. loadClassList then takes the first class's id, but only
     * while classId is still 0.
     */
    private int classId;
    /**
     * Shows classList. On confirm it calls back onOptionsSelect, because the activity is passed as
     * its listener.
     */
    private OptionsPickerView<ClassListResponse.DataBean> classPicker;

    private void initViews() {
        // Mode 1 gets a plain fixed title. Mode 2 turns the title into a tappable class selector
        // and shows the publish button.
        if (userType == 1) {
            LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_school_dynamic_title));
        } else if (userType == 2) {
            rightButton = findViewById(R.id.btn_right);
            rightButton.setText(R.string.baby_school_dynamic_publish);
            rightButton.setTextColor(getResources().getColor(R.color.c_FF0628));
            rightButton.setVisibility(View.VISIBLE);

            titleView = findViewById(R.id.tv_title);
            // The title is made WRAP_CONTENT so the 12dp dropdown arrow set as its right compound
            // drawable sits just after the class name instead of at the edge of a wide view.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            titleView.setLayoutParams(layoutParams);

            Drawable drawable = getResources().getDrawable(R.mipmap.xialaanniuyuan);
            int height = DensityUtil.dp2px(this, 12);
            // Compound drawables set through setCompoundDrawables need explicit bounds. Without
            // them the arrow would not show.
            drawable.setBounds(0, 0, height, height);
            titleView.setCompoundDrawables(null, null, drawable, null);
            titleView.setCompoundDrawablePadding(DensityUtil.dp2px(this, 4));
        }

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);

        recyclerView = findViewById(R.id.rv_dynamic);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 10), 0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));

        // The activity is both the context and the OnOptionsSelectListener.
        classPicker = new OptionsPickerView.Builder(this, this).build();
    }

    private void bindListeners() {
        // The activity is the click listener for both views. onClick tells them apart by view id.
        if (titleView != null)
            titleView.setOnClickListener(this);
        if (rightButton != null)
            rightButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loads are paused while the list moves and resumed once it stops, so images
                // are fetched only for rows the user settles on.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) // 界面滚动状态为停止
                    ImageLoader.resumeRequest(StudentClassDynamicActivity.this, false);
                else
                    ImageLoader.pauseRequest(StudentClassDynamicActivity.this, false);
            }
        });
    }

    /**
     * Holds every loaded page in order. A refresh clears it only after the new first page arrives,
     * and a load-more appends to it.
     */
    private final List<StudentDynamicResponse.DataBean.ItemBean> dynamicItems = new ArrayList<>();
    private final List<ClassListResponse.DataBean> classList = new ArrayList<>();
    /**
     * currentPage is the last page the server returned, and a load-more asks for currentPage+1. 0
     * means nothing is loaded yet, so the first request asks for page 1.
     */
    private int currentPage;
    /**
     * Set when the last reply had no items or fewer than page_size. It stops further load-more
     * requests and, together with an empty list, shows the empty view.
     */
    private boolean noMoreData;

    /**
     * Mode 1 can load entries at once. Mode 2 needs a class id first, so it loads the class list,
     * and that loads the entries.
     */
    private void loadData() {
        if (userType == 1)
            loadBabyDynamics(babyId, true);
        else if (userType == 2)
            loadClassList();
    }

    @SuppressLint("CheckResult")
    private void loadClassList() {
        // Blocking dialog for the first class-list fetch. Both the success path and the error path
        // dismiss it.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getClassList(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataList -> {
                    LoadDialog.dismiss();
                    // The list is replaced, not merged, so the picker never shows stale or
                    // duplicate classes.
                    classList.clear();
                    if (dataList != null && !dataList.isEmpty()) {
                        classList.addAll(dataList);
                        // A classId that is already set is kept when the list comes back. Only the
                        // first load falls back to the first class.
                        if (classId == 0)
                            classId = dataList.get(0).class_id;
                        LayoutTitleViewHelper.handleSimpleTitleView(StudentClassDynamicActivity.this, classList.get(0).class_name);
                        titleView.setVisibility(View.VISIBLE);

                        // The entry request starts only after a class id is known, always as a
                        // fresh first page.
                        loadStudentDynamics(String.valueOf(classId), true);
                    } else {
                        // With no classes there is nothing to select or load. The title is cleared
                        // and hidden, and no entry request is made.
                        titleView.setText("");
                        titleView.setVisibility(View.GONE);
                    }
                }, e -> {
                    Timber.tag(logTag).e(e);
                    LoadDialog.dismiss();
                    // Errors are only logged and shown as a toast. The list and paging state stay
                    // as they were.
                    showShortToast(e.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void loadBabyDynamics(String babyId, boolean clearList) {
        // The refresh spinner is shown for a first page and the blocking dialog for a load-more.
        // The result handlers hide whichever is showing.
        if (clearList)
            refreshLayout.setRefreshing(true);
        else
            LoadDialog.show(this);
        // The page is 1 for a refresh, otherwise the page after the last one returned. For
        // example, currentPage 3 asks for page 4.
        RetrofitManager.getInstance().get(ParentApi.class)
                .getBabyDynamicList(babyId, clearList ? 1 : currentPage+1, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    // The old items are cleared only once the new first page has arrived. A failed
                    // refresh keeps the current list on screen.
                    if (clearList)
                        dynamicItems.clear();

                    // The page number comes from the server reply, not from the requested value,
                    // so the next load-more follows what was actually returned.
                    currentPage = dataBean.current_page;
                    // A short or missing page ends paging. For example, page_size 10 with 7 items
                    // sets noMoreData, and 10 items leaves it false so another page is tried.
                    noMoreData = dataBean.items == null || dataBean.items.size() < dataBean.page_size;
                    if (dataBean.items != null && !dataBean.items.isEmpty())
                        dynamicItems.addAll(dataBean.items);
                    showDynamicList();
                }, e -> {
                    Timber.tag(logTag).e(e);
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    // On failure currentPage and noMoreData stay as they were, so the same page
                    // can be requested again.
                    showShortToast(e.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void loadStudentDynamics(String classId, boolean clearList) {
        if (clearList)
            refreshLayout.setRefreshing(true);
        else
            LoadDialog.show(this);
        // Same paging rules as loadBabyDynamics, but the request goes to TeacherApi and is keyed
        // by the class id as a string.
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getStudentDynamicList(classId, clearList ? 1 : currentPage+1, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(dataBean -> {
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    if (clearList)
                        dynamicItems.clear();

                    currentPage = dataBean.current_page;
                    noMoreData = dataBean.items == null || dataBean.items.size() < dataBean.page_size;
                    if (dataBean.items != null && !dataBean.items.isEmpty())
                        dynamicItems.addAll(dataBean.items);
                    showDynamicList();

                    // After a fresh first page, for example after switching class, the list
                    // scrolls back to the top.
                    if (clearList)
                        recyclerView.smoothScrollToPosition(0);
                }, e -> {
                    Timber.tag(logTag).e(e);
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    showShortToast(e.getMessage());
                });
    }

    /**
     * Builds the adapter and the LoadMoreWrapper on the first call. Later calls only hand the list
     * back and notify the wrapper.
     */
    private void showDynamicList() {
        int margin = DensityUtil.dp2px(this, 10);
        // Created once with a 10dp horizontal gap and reused by every row's image list.
        if (spaceDecoration == null)
            spaceDecoration = new SpaceItemDecoration(0, margin, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Horizontal);

        // Read once per call and captured by the adapter, so ownership checks use the user known
        // when the adapter was created.
        UserInfo userInfo = UserUtil.getUserInfo();
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<StudentDynamicResponse.DataBean.ItemBean>(this, R.layout.item_baby_school_work, dynamicItems) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, StudentDynamicResponse.DataBean.ItemBean bean, int position) {
                    // An entry counts as owned when its user_id equals the current user's id. If
                    // no user info is stored, nothing counts as owned.
                    boolean isWorkOwner = userInfo != null && userInfo.user_id == bean.user_id;
                    final TextView contentView = holder.getView(R.id.tv_work_content);
                    // Only a teacher who owns an entry gets the operation menu. Everyone else gets
                    // the content padded down by the margin where the menu would be.
                    if (userType == 2 && isWorkOwner) {
                        contentView.setPadding(0, 0, 0, 0);
                        holder.setVisible(R.id.fl_operation, true);
                        holder.setOnClickListener(R.id.fl_operation, v -> {

                            // The row position is recorded when the menu is opened, because the
                            // delete confirmation runs later in an outer callback.
                            selectedPosition = holder.getAdapterPosition();
                            // The helper returns a window that is stored and passed back on the
                            // next call, and it calls the given lambda with the inflated content
                            // view and layout id so the buttons can be wired.
                            popupWindow = PopupWindowHelper.showPopupWindowAsDropDown(StudentClassDynamicActivity.this, popupWindow, R.layout.popup_student_work_operation, holder.getView(R.id.iv_operation), (contentView2, layoutId) -> {
                                switch (layoutId) {
                                    case R.layout.popup_student_work_operation:
                                        View.OnClickListener li = v2 -> {
                                            int id = v2.getId();
                                            if (id == R.id.tv_delete) {
                                                // The menu closes before the confirm dialog opens,
                                                // so the two never show together.
                                                popupWindow.dismiss();

                                                new CommonConfirmDialog.ConfirmDialogBuilder(StudentClassDynamicActivity.this)
                                                        .setLayoutRes(R.layout.dialog_confirm)
                                                        .setTitleViewId(R.id.tv_dialog_title)
                                                        .setMessageViewId(R.id.tv_dialog_content)
                                                        .setPositiveButtonId(R.id.tv_positive_button)
                                                        .setNegativeButtonId(R.id.tv_negative_button)
                                                        .setTitle("提示")
                                                        .setTitleColor(getResources().getColor(R.color.c_333333))
                                                        .setTitleSize(20f)
                                                        .setMessage("是否要删除？")
                                                        .setMessageSize(16f)
                                                        .setMessageColor(getResources().getColor(R.color.c_FF0628))
                                                        .setBackground(getResources().getDrawable(R.drawable.bg_white_rounded_corner_dialog))
                                                        .setPositiveText("确认")
                                                        .setPositiveBackgroundRes(R.color.white)
                                                        .setPositiveTextColor(getResources().getColor(R.color.c_FF0628))
                                                        .setPositiveTextSize(14)
                                                        .setNegativeText(getString(R.string.common_str_cancel))
                                                        .setNegativeBackgroundRes(R.color.white)
                                                        .setNegativeTextColor(getResources().getColor(R.color.c_999999))
                                                        .setNegativeTextSize(14)
                                                        .setOnClickListener((dialog, which) -> {
                                                            switch (which) {
                                                                case DialogInterface.BUTTON_POSITIVE: {
                                                                    dialog.dismiss();
                                                                    try {
                                                                        StudentDynamicResponse.DataBean.ItemBean itemBean = null;
                                                                        // Here this is the anonymous adapter, because
                                                                        // lambdas do not rebind this. The entry is read from
                                                                        // the adapter's list, with a range check since the
                                                                        // list may have changed after the menu was opened.
                                                                        if (selectedPosition >= 0 && selectedPosition < this.dataList.size())
                                                                            itemBean = this.dataList.get(selectedPosition);
                                                                        if (itemBean != null)
                                                                            deleteWork(String.valueOf(itemBean.work_id));
                                                                    } catch (Exception e) {
                                                                        Timber.tag(logTag).e(e);
                                                                    }
                                                                    break;
                                                                }
                                                                case DialogInterface.BUTTON_NEGATIVE:
                                                                    dialog.dismiss();
                                                                    break;
                                                            }
                                                        })
                                                        .setWidthRatio(0.7f)
                                                        .build()
                                                        .show();
                                            }
                                        };
                                        contentView2.findViewById(R.id.tv_delete).setOnClickListener(li);
                                        break;
                                }
                            });
                        });
                    } else {
                        contentView.setPadding(0, margin, 0, 0);
                        holder.setVisible(R.id.fl_operation, false);
                    }

                    // The title, time and divider are always hidden and cleared. Only finish time,
                    // content, teacher and images are shown here.
                    holder.setVisible(R.id.tv_work_title, false);
                    holder.setVisible(R.id.tv_time, false);
                    holder.setVisible(R.id.line, false);

                    holder.setText(R.id.tv_work_title, "");
                    holder.setText(R.id.tv_time, "");
                    if (!TextUtils.isEmpty(bean.created_time))
                        holder.setText(R.id.tv_finish_time, bean.created_time);
                    else
                        holder.setText(R.id.tv_finish_time, "");

                    // Content that is empty hides its view, so rows without text collapse.
                    if (TextUtils.isEmpty(bean.content))
                        holder.setVisible(R.id.tv_work_content, false);
                    else {
                        holder.setVisible(R.id.tv_work_content, true);
                        holder.setText(R.id.tv_work_content, bean.content);
                    }

                    // Teacher label, prefixed with a fixed Chinese label for "Teacher".
                    holder.setText(R.id.tv_teacher, TextUtils.concat("老师: ", bean.teacher_name).toString());

                    RecyclerView imageRecyclerView = holder.getView(R.id.rv_work_image);
                    // Each bind gives the nested horizontal list a new layout manager and a new
                    // adapter over this entry's image URLs. Rows with no images hide the list.
                    if (bean.images != null && !bean.images.isEmpty()) {
                        imageRecyclerView.setVisibility(View.VISIBLE);
                        imageRecyclerView.setLayoutManager(new LinearLayoutManager(StudentClassDynamicActivity.this, LinearLayoutManager.HORIZONTAL, false));
                        imageRecyclerView.removeItemDecoration(spaceDecoration);
                        imageRecyclerView.addItemDecoration(spaceDecoration);

                        final CommonRecyclerViewAdapter<String> imageAdapter = new CommonRecyclerViewAdapter<String>(StudentClassDynamicActivity.this, R.layout.item_baby_school_work_image, bean.images) {
                            @Override
                            protected void convert(CommonRecyclerViewHolder holder, String imageUrl, int position) {
                                // Each thumbnail is loaded with 5dp rounded corners.
                                ImageLoader.loadImageRoundRect(holder.getView(R.id.iv_school_work_image), imageUrl, DensityUtil.dp2px(StudentClassDynamicActivity.this, 5));
                            }
                        };
                        imageRecyclerView.setAdapter(imageAdapter);
                        RecyclerViewUtil.configure(imageRecyclerView);

                        // The last click listener is kept in the view's tag under its own id. It
                        // is removed before a new one is added, or a recycled row would collect
                        // listeners that still open the previous entry's images.
                        Object oldTouchListener = imageRecyclerView.getTag(R.id.rv_work_image);
                        if (oldTouchListener instanceof RecyclerView.OnItemTouchListener)
                            imageRecyclerView.removeOnItemTouchListener((RecyclerView.OnItemTouchListener) oldTouchListener);
                        OnRecyclerViewItemClickListener imageClickListener = new OnRecyclerViewItemClickListener(imageRecyclerView) {
                            @Override
                            public void onItemClick(RecyclerView.ViewHolder vh) {
                                // A 40dp square size is passed to the image pager with the whole
                                // image list and the tapped index. The pager shows a save button
                                // and does not support long press.
                                int imageSize = DensityUtil.dp2px(StudentClassDynamicActivity.this, 40);
                                ImagePagerActivity.ImageSize imageSizeObj = new ImagePagerActivity.ImageSize(imageSize, imageSize);
                                ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder()
                                        .setContext(StudentClassDynamicActivity.this)
                                        .setImageUrls(bean.images)
                                        .setPosition(vh.getAdapterPosition())
                                        .setImageSize(imageSizeObj)
                                        .setShowSaveButton(true)
                                        .setSupportLongClick(false));
                            }

                            @Override
                            public void onItemLongClick(RecyclerView.ViewHolder vh) { }
                        };
                        imageRecyclerView.addOnItemTouchListener(imageClickListener);
                        imageRecyclerView.setTag(R.id.rv_work_image, imageClickListener);
                    } else {
                        imageRecyclerView.setVisibility(View.GONE);
                    }
                }
            };
        } else
            adapter.setData(dynamicItems);

        // The wrapper is created and attached only once. Later calls just notify it, since the
        // adapter and list do not change.
        if (loadMoreWrapper == null) {
            loadMoreWrapper = new LoadMoreWrapper(this, adapter);
            loadMoreWrapper.setOnLoadListener(this);
            recyclerView.setAdapter(loadMoreWrapper);
        } else
            loadMoreWrapper.notifyDataSetChanged();
        // Checked after every update, so a short last page switches the footer to its no-more-data
        // state right away.
        if (noMoreData)
            loadMoreWrapper.showNoMoreData();

        // The empty view shows only when the list is empty and no more pages are expected, not
        // while a first page might still add items.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_dynamic, dynamicItems.isEmpty() && noMoreData);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_right:
                if (rightButton != null)
                    AssignmentActivity.start(this, classList, String.valueOf(classId), null, true, requestCode);
                break;
            case R.id.tv_title:
                if (titleView != null) {
                    // The picker is refilled from classList each time it opens, and preselects the
                    // current class when indexOfClass finds it.
                    classPicker.setPicker(classList);
                    int selectedIndex = ClassListResponse.indexOfClass(classList, classId);
                    if (selectedIndex >= 0)
                        classPicker.setSelectOptions(selectedIndex);
                    classPicker.show();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onOptionsSelect(int options1, int option2, int options3, View v) {
        // options1 indexes classList, the list last given to the picker.
        ClassListResponse.DataBean selectedClass = classList.get(options1);
        if (titleView != null && selectedClass != null) {
            titleView.setText(selectedClass.class_name);

            // Changing classId before onRefresh makes the refresh load page 1 of the newly chosen
            // class.
            classId = selectedClass.class_id;
            onRefresh();
        }
    }

    /**
     * Request code for AssignmentActivity, checked in onActivityResult.
     */
    private static final int requestCode = 100;
    private CommonPopupWindow popupWindow;
    /**
     * Adapter position of the row whose menu was opened last. It is -1 when no row is pending.
     */
    private int selectedPosition = -1;

    @SuppressLint("CheckResult")
    private void deleteWork(String workId) {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .deleteStudentWork(workId, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(responseBaseResponse -> {
                    LoadDialog.dismiss();
                    showShortToast(responseBaseResponse.msg);
                    selectedPosition = -1;
                    // The row is removed locally on success, without reloading. Paging state is
                    // left as it is.
                    removeWorkFromList(workId);
                }, e -> {
                    Timber.tag(logTag).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }

    private void removeWorkFromList(String workId) {
        final List<StudentDynamicResponse.DataBean.ItemBean> itemBeans = dynamicItems;
        if (itemBeans.isEmpty())
            return;

        int removeIndex = -1;
        // Ids are compared as strings, so work_id is turned into a string the same way
        // deleteWork's argument was built. Only the first match is removed.
        for (int i = 0, length = itemBeans.size(); i < length; i++) {
            if (TextUtils.equals(workId, String.valueOf(itemBeans.get(i).work_id))) {
                removeIndex = i;
                break;
            }
        }

        if (removeIndex >= 0 && removeIndex < itemBeans.size()) {
            itemBeans.remove(removeIndex);
            // The wrapper is notified at the same index, which assumes the wrapped rows start at
            // 0. Positions after the removed row are rebound so their stored positions stay right.
            // For example, removing index 2 of 5 leaves 4, so 2 rows from index 2 change.
            loadMoreWrapper.notifyItemRemoved(removeIndex);
            loadMoreWrapper.notifyItemRangeChanged(removeIndex, itemBeans.size()-removeIndex);
        }

        // Unlike showDynamicList, this ignores noMoreData, so deleting the last visible row shows
        // the empty view at once.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_dynamic, itemBeans.isEmpty());
    }

    @Override
    public void onRefresh() {
        // A refresh asks for page 1 again; the paging state is replaced only when it succeeds.
        if (userType == 1)
            loadBabyDynamics(babyId, true);
        else if (userType == 2)
            loadStudentDynamics(String.valueOf(classId), true);
    }

    @Override
    public void onRetry() {
        // A retry reloads from page 1 instead of repeating the failed page.
        onRefresh();
    }

    @Override
    public void onLoadMore() {
        // When paging has ended, a load-more only shows the footer state again and sends no
        // request.
        if (noMoreData)
            loadMoreWrapper.showNoMoreData();
        else {
            if (userType == 1)
                loadBabyDynamics(babyId, false);
            else if (userType == 2)
                loadStudentDynamics(String.valueOf(classId), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from this screen's AssignmentActivity counts, and only when it
        // names the class now shown. A different class is not reloaded.
        if (requestCode == StudentClassDynamicActivity.requestCode && resultCode == RESULT_OK) {
            String clsId = data.getStringExtra("class_id");
            if (TextUtils.equals(clsId, String.valueOf(classId)))
                onRefresh();
        }
    }

    /**
     * Callers pass 1 with a non-empty baby id, or 2 for the teacher view. onCreate throws for any
     * other combination.
     */
    public static void start(Context context, String babyId, int userType) {
        Intent i = new Intent(context, StudentClassDynamicActivity.class);
        i.putExtra("baby_id", babyId);
        i.putExtra("user_type", userType);
        context.startActivity(i);
    }
}
