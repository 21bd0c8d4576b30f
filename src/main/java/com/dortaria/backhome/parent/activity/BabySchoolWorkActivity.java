/*
 * Shows a scrollable list of school work items for one day, for either a parent viewing one child
 * (user_type 1) or a teacher viewing a chosen class (user_type 2). onCreate reads and checks the
 * launch extras, builds the views and pickers, then calls loadData. Parents fetch their child's
 * list directly, while teachers first fetch their classes and then the list for the selected
 * class. Every date change from the previous/next buttons, the date picker or the class picker
 * writes the shared calendar and classId fields and refetches. Each fetch refills the one workList
 * that the list adapter reads. Teachers can delete their own items through a popup menu and a
 * confirm dialog.
 */
package com.dortaria.backhome.parent.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.dortaria.backhome.parent.api.result.BabyWorkListResponse;
import com.dortaria.backhome.teacher.activity.AssignmentActivity;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ClassListResponse;
import com.dortaria.backhome.util.DateTimeConverter;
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
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.RecyclerViewUtil;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class BabySchoolWorkActivity extends BaseAppActivity implements OptionsPickerView
        .OnOptionsSelectListener, TimePickerView.OnTimeSelectListener {
    /**
     * Log tag passed to Timber in every error handler of the network calls.
     */
    private static final String TAG = "BabySchoolWorkActivity";

    /**
     * Created only for teachers; it stays null for parents, so initListeners and onClick check it
     * before use.
     */
    private Button rightButton;
    /**
     * titleView is also set only for teachers and acts as the class selector; dateView always
     * shows calendar in yyyy-MM-dd form.
     */
    private TextView titleView, dateView;
    private View previousButton, nextButton;
    private RecyclerView recyclerView;

    /**
     * The date picker is limited to days from January 1 of the previous year up to now. The class
     * picker lists classList.
     */
    private TimePickerView datePicker;
    private OptionsPickerView<ClassListResponse.DataBean> classPicker;
    private CommonPopupWindow popupWindow;

    /**
     * The adapter is built on this exact list instance, so loaders clear and refill it rather than
     * replacing it, and then notify the adapter.
     */
    private final List<BabyWorkListResponse.DataBean> workList = new ArrayList<>();
    /**
     * The selected day, shared by the date label, both pickers, the navigation buttons and every
     * fetch. It starts at the current time unless a valid "date" extra overrides it.
     */
    private Calendar calendar = Calendar.getInstance();

    private CommonRecyclerViewAdapter<BabyWorkListResponse.DataBean> adapter;
    /**
     * A horizontal spacing decoration that is created once and shared by the image strips of all
     * rows.
     */
    private SpaceItemDecoration imageItemDecoration;

    private final List<ClassListResponse.DataBean> classList = new ArrayList<>();
    /**
     * Id of the class being shown; 0 means no class is chosen yet. It is set from the first
     * fetched class, or by the class picker.
     */
    private int classId;

    // 1: parent, 2: teacher
    private int userType;
    /**
     * Switches the title and button texts and how each row is laid out (publish time instead of
     * subject and finish time).
     */
    private boolean kindergarten;
    /**
     * Required for parents and only used by the parent fetch; teachers may leave it null.
     */
    private String babyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and checked before super.onCreate, so a bad user_type, or a parent
        // launch without baby_id, throws before any base setup runs.
        userType = getIntent().getIntExtra("user_type", 0);
        if (userType != 1 && userType != 2) {
            throw new IllegalArgumentException("userType is illegal");
        }
        babyId = getIntent().getStringExtra("baby_id");
        if (userType == 1 && TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty when userType is USER_TYPE_PARENT");
        }
        // Optional day in yyyy-MM-dd form. If it is missing or fails to parse, calendar keeps the
        // current date.
        String dateString = getIntent().getStringExtra("date");

        if (!TextUtils.isEmpty(dateString)) {
            Date date = DateTimeConverter.convertToDate(dateString, "yyyy-MM-dd");
            if (date != null) {
                calendar.setTime(date);
            }
        }

        kindergarten = getIntent().getBooleanExtra("kindergarten", false);

        // Views are looked up only after this call, once the activity has its layout.
        super.onCreate(savedInstanceState);

        initViews();
        initListeners();

        loadData();
    }

    /**
     * Sets up the title, date navigation, list and pickers. Teachers get a tappable title with a
     * 12dp drawable on its right and a red right button whose text depends on kindergarten.
     */
    private void initViews() {
        if (userType == 1) {
            if (kindergarten) {
                LayoutTitleViewHelper.handleSimpleTitleView(this,
                        getString(R.string.baby_school_dynamic_title));
            } else {
                LayoutTitleViewHelper.handleSimpleTitleView(this,
                        getString(R.string.baby_school_work_title));
            }
        } else if (userType == 2) {
            rightButton = (Button) findViewById(R.id.btn_right);
            if (kindergarten) {
                rightButton.setText(R.string.baby_school_dynamic_publish);
            } else {
                rightButton.setText(R.string.baby_school_work_Assignment);
            }
            rightButton.setTextColor(getResources().getColor(R.color.c_FF0628));
            rightButton.setVisibility(View.VISIBLE);

            titleView = (TextView) findViewById(R.id.tv_title);
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            // The title is made to wrap its content so the trailing drawable sits right after the
            // class name instead of at the edge of a wider view.
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            titleView.setLayoutParams(layoutParams);

            Drawable arrowDrawable =
                    getResources().getDrawable(R.mipmap.xialaanniuyuan);
            int imageSize = DensityUtil.dp2px(this, 12);
            arrowDrawable.setBounds(0, 0, imageSize, imageSize);
            titleView.setCompoundDrawables(null, null, arrowDrawable, null);
            titleView.setCompoundDrawablePadding(DensityUtil.dp2px(this, 4));
        }

        previousButton = findViewById(R.id.iv_previous);
        nextButton = findViewById(R.id.iv_next);
        // Must come after nextButton is assigned, because it sets that button's visibility from
        // calendar.
        updateNextButtonState();

        dateView = (TextView) findViewById(R.id.tv_date);
        dateView.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));

        recyclerView = (RecyclerView) findViewById(R.id.rv_dynamic);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // This 10dp spacing goes between work rows. Each row's image strip uses the separate
        // imageItemDecoration.
        recyclerView.addItemDecoration(new SpaceItemDecoration(
                DensityUtil.dp2px(this, 10),
                0,
                SpaceItemDecoration.Model.Linear,
                SpaceItemDecoration.Orientation.Vertical));

        // The picker range starts on January 1 of the previous year and keeps the current time of
        // day. For any day in year Y, the earliest pickable day is January 1 of Y-1, and the
        // latest is today.
        Calendar starCalendar = Calendar.getInstance();
        starCalendar.add(Calendar.YEAR, -1);
        starCalendar.set(Calendar.MONTH, 0);
        starCalendar.set(Calendar.DAY_OF_MONTH, 1);

        datePicker = new TimePickerView.Builder(this, this)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(calendar)
                .setRangDate(starCalendar, Calendar.getInstance())
                .build();

        classPicker = new OptionsPickerView.Builder(this, this).build();
    }

    /**
     * Routes taps on the title, right button, date and arrows to onClick. The title and right
     * button exist only for teachers, so they are null-checked.
     */
    private void initListeners() {
        if (titleView != null) {
            titleView.setOnClickListener(this);
        }
        if (rightButton != null) {
            rightButton.setOnClickListener(this);
        }
        dateView.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Image loads are paused while the list is dragged or flinging and resumed once it settles
        // to idle. This keeps decoding from competing with scrolling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.resumeRequest(BabySchoolWorkActivity.this, false);
                } else {
                    ImageLoader.pauseRequest(BabySchoolWorkActivity.this, false);
                }
            }
        });
    }

    /**
     * Parents fetch their child's list for the current day right away. Teachers must first load
     * classes, and that callback then fetches the list for classId.
     */
    private void loadData() {
        if (userType == 1) {
            loadBabyWorkList(babyId, DateTimeConverter.getCustomString(calendar.getTime(),
                    "yyyy-MM-dd"));
        } else if (userType == 2) {
            loadClassList();
        }
    }

    /**
     * Shows the loading dialog, fetches the teacher's classes and replaces classList. An empty
     * result hides the class title and fetches no work list.
     */
    @SuppressLint("CheckResult")
    private void loadClassList() {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getClassList(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(list -> {
                    LoadDialog.dismiss();
                    classList.clear();
                    if (list == null || list.isEmpty()) {
                        titleView.setText("");
                        titleView.setVisibility(View.GONE);
                    } else {
                        classList.addAll(list);
                        // A nonzero classId is kept, so a reload (for example from onTimeSelect)
                        // stays on the class already chosen. Only the first load picks the first
                        // class.
                        if (classId == 0) {
                            classId = list.get(0).class_id;
                        }
                        // If classId is not in the new list, indexOfClass gives a negative index
                        // and Math.max falls back to position 0. The first class's name is then
                        // shown.
                        LayoutTitleViewHelper.handleSimpleTitleView(this,
                                classList.get(Math.max(0, ClassListResponse.indexOfClass(classList, classId))).class_name);
                        titleView.setVisibility(View.VISIBLE);
                        loadStudentWorkList(String.valueOf(classId), DateTimeConverter
                                .getCustomString(calendar.getTime(), "yyyy-MM-dd"));
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Fetches one child's work for a yyyy-MM-dd day. Empty or null results leave workList empty,
     * so refreshWorkList shows the empty view.
     */
    @SuppressLint("CheckResult")
    private void loadBabyWorkList(String babyId, String convertDateTime) {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class)
                .getBabyWorkList(babyId, GlobalTokenHolder.getToken(), convertDateTime)
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(list -> {
                    LoadDialog.dismiss();
                    workList.clear();
                    if (list != null && !list.isEmpty()) {
                        workList.addAll(list);
                    }
                    refreshWorkList();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Teacher counterpart of loadBabyWorkList, keyed by class id and day. It is used after class
     * loading, class or date changes, and a successful assignment result.
     */
    @SuppressLint("CheckResult")
    private void loadStudentWorkList(String classId, String createdDate) {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getStudentWorkList(classId, createdDate, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(list -> {
                    LoadDialog.dismiss();
                    workList.clear();
                    if (list != null && !list.isEmpty()) {
                        workList.addAll(list);
                    }
                    refreshWorkList();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Builds the adapter on the first call and later only notifies it, since it already reads
     * workList. The spacing, currentUser and decoration captured by the row binder come from that
     * first call. It always updates the empty view at the end.
     */
    private void refreshWorkList() {
        final int spacing = DensityUtil.dp2px(this, 10);
        if (imageItemDecoration == null) {
            imageItemDecoration = new SpaceItemDecoration(0, spacing, SpaceItemDecoration.Model.Linear,
                    SpaceItemDecoration.Orientation.Horizontal);
        }
        final UserInfo currentUser = UserUtil.getUserInfo();

        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<BabyWorkListResponse
                    .DataBean>(this, R.layout.item_baby_school_work, workList) {

                @Override
                protected void convert(CommonRecyclerViewHolder holder, BabyWorkListResponse.DataBean
                        bean, int position) {
                    // An item belongs to the viewer when the logged-in user's id equals the item's
                    // user_id. A null user info never matches.
                    boolean isOwner = currentUser != null && currentUser.user_id == bean.user_id;
                    TextView workContentView = (TextView) holder.getView(R.id.tv_work_content);
                    // Only a teacher viewing their own item gets the operation button.
                    // Kindergarten rows then get no extra top padding on the content, and other
                    // rows get 10dp.
                    if (userType == 2 && isOwner) {
                        workContentView.setPadding(0, kindergarten ? 0 : spacing, 0, 0);
                        holder.setVisible(R.id.fl_operation, true);
                        holder.setOnClickListener(R.id.fl_operation, view -> {
                            // The returned window is stored back and passed in on the next tap, so
                            // the helper gets the previous instance each time. The callback wires
                            // the popup's edit and delete entries once its layout is inflated.
                            popupWindow = PopupWindowHelper.showPopupWindowAsDropDown(
                                    BabySchoolWorkActivity.this,
                                    popupWindow,
                                    R.layout.popup_student_work_operation,
                                    holder.getView(R.id.iv_operation),
                                    (popupView, layoutResId) -> {
                                        if (layoutResId == R.layout
                                                .popup_student_work_operation) {
                                            View.OnClickListener clickListener = clickedView -> {
                                                switch (clickedView.getId()) {
                                                    case R.id.tv_edit:
                                                        break;
                                                    case R.id.tv_delete:
                                                        // The menu is closed before the confirmation dialog
                                                        // opens, so the two never show at the same time.
                                                        popupWindow.dismiss();
                                                        new CommonConfirmDialog
                                                                .ConfirmDialogBuilder(BabySchoolWorkActivity.this)
                                                                .setLayoutRes(R.layout.dialog_confirm)
                                                                .setTitleViewId(R.id
                                                                        .tv_dialog_title)
                                                                .setMessageViewId(R.id
                                                                        .tv_dialog_content)
                                                                .setPositiveButtonId(R.id
                                                                        .tv_positive_button)
                                                                .setNegativeButtonId(R.id
                                                                        .tv_negative_button)
                                                                .setTitle("提示")
                                                                .setTitleColor(getResources()
                                                                        .getColor(R.color
                                                                                .c_333333))
                                                                .setTitleSize(20)
                                                                .setMessage("是否要删除？")
                                                                .setMessageSize(16)
                                                                .setMessageColor(getResources()
                                                                        .getColor(R.color
                                                                                .c_FF0628))
                                                                .setBackground(getResources()
                                                                        .getDrawable(R
                                                                                .drawable
                                                                                .bg_white_rounded_corner_dialog))
                                                                .setPositiveText("确认")
                                                                .setPositiveBackgroundRes(R
                                                                        .color.white)
                                                                .setPositiveTextColor
                                                                        (getResources()
                                                                                .getColor(R
                                                                                        .color
                                                                                        .c_FF0628))
                                                                .setPositiveTextSize(14)
                                                                .setNegativeText(
                                                                        getString(R.string.common_str_cancel)
                                                                )
                                                                .setNegativeBackgroundRes(R.color
                                                                        .white)
                                                                .setNegativeTextColor
                                                                        (getResources()
                                                                                .getColor(R
                                                                                        .color
                                                                                        .c_999999))
                                                                .setNegativeTextSize(14)
                                                                .setOnClickListener((dialog,
                                                                                     which) -> {
                                                                    // These values match DialogInterface.BUTTON_NEGATIVE
                                                                    // (-2) and BUTTON_POSITIVE (-1). Only the positive
                                                                    // button starts the delete request, using this row's
                                                                    // bean.
                                                                    switch (which) {
                                                                        // negative button
                                                                        case -2:
                                                                            dialog.dismiss();
                                                                            break;
                                                                        // positive button
                                                                        case -1:
                                                                            dialog.dismiss();
                                                                            deleteWork(String.valueOf(bean.work_id));
                                                                            break;
                                                                    }
                                                                })
                                                                .setWidthRatio(0.7f)
                                                                .build()
                                                                .show();
                                                        break;
                                                }
                                            };
                                            View editView = popupView.findViewById(R.id.tv_edit);
                                            View deleteView = popupView.findViewById(R.id
                                                    .tv_delete);
                                            editView.setOnClickListener(clickListener);
                                            deleteView.setOnClickListener(clickListener);
                                        }

                                    });
                        });
                    } else {
                        // For rows without the operation button, the content always gets the 10dp
                        // top padding and the button is hidden. This resets recycled rows that
                        // were bound to an owned item before.
                        workContentView.setPadding(0, spacing, 0, 0);
                        holder.setVisible(R.id.fl_operation, false);
                    }
                    // Kindergarten rows hide the subject, time and divider and show the created
                    // time with a label in the bottom text. Other rows show subject and created
                    // time, and label the completed time there instead. Empty times clear the text
                    // so recycled rows show nothing stale.
                    if (kindergarten) {
                        holder.setVisible(R.id.tv_work_title, false);
                        holder.setVisible(R.id.tv_time, false);
                        holder.setVisible(R.id.line, false);

                        holder.setText(R.id.tv_work_title, "");
                        holder.setText(R.id.tv_time, "");

                        if (!TextUtils.isEmpty(bean.created_time)) {
                            holder.setText(R.id.tv_finish_time, "发布时间: " + bean.created_time);
                        } else {
                            holder.setText(R.id.tv_finish_time, "");
                        }
                    } else {
                        holder.setVisible(R.id.tv_work_title, true);
                        holder.setVisible(R.id.tv_time, true);
                        holder.setVisible(R.id.line, true);

                        holder.setText(R.id.tv_work_title, bean.subject);
                        holder.setText(R.id.tv_time, bean.created_time);

                        if (!TextUtils.isEmpty(bean.completed_time)) {
                            holder.setText(R.id.tv_finish_time, "完成时间: " + bean.completed_time);
                        } else {
                            holder.setText(R.id.tv_finish_time, "");
                        }
                    }
                    // Hiding the content view when it is empty keeps a blank gap out of the row.
                    if (TextUtils.isEmpty(bean.content)) {
                        holder.setVisible(R.id.tv_work_content, false);
                    } else {
                        holder.setVisible(R.id.tv_work_content, true);
                        holder.setText(R.id.tv_work_content, bean.content);
                    }
                    holder.setText(R.id.tv_teacher, bean.teacher_name);

                    // Each row has its own horizontal image strip. A layout manager and adapter
                    // are set on every bind because the row view may be recycled from a different
                    // item.
                    RecyclerView imageList = (RecyclerView) holder.getView(R.id.rv_work_image);

                    if (bean.images == null || bean.images.isEmpty()) {
                        imageList.setVisibility(View.GONE);
                    } else {
                        imageList.setVisibility(View.VISIBLE);

                        imageList.setLayoutManager(new LinearLayoutManager
                                (BabySchoolWorkActivity.this, LinearLayoutManager.HORIZONTAL,
                                        false));
                        // Removing before adding keeps exactly one copy of the shared decoration
                        // on a recycled strip. Without it, each rebind would add another 10dp gap
                        // between images.
                        imageList.removeItemDecoration(imageItemDecoration);
                        imageList.addItemDecoration(imageItemDecoration);

                        imageList.setAdapter(new CommonRecyclerViewAdapter<String>
                                (BabySchoolWorkActivity.this, R.layout
                                        .item_baby_school_work_image, bean.images) {

                            @Override
                            protected void convert(CommonRecyclerViewHolder workImagesHolder, String s,
                                             int i) {
                                ImageLoader.loadImageRoundRect((ImageView)
                                        workImagesHolder.getView(R.id.iv_school_work_image), s, DensityUtil
                                        .dp2px(BabySchoolWorkActivity.this, 5));
                            }
                        });

                        RecyclerViewUtil.configure(imageList);
                        // The last touch listener is kept in the view's tag under
                        // R.id.rv_work_image. On a recycled row, the old listener, which still
                        // points at the previous bean's images, is removed before the new one is
                        // added, so a tap opens only one pager with the right images.
                        Object previousListener = imageList.getTag(R.id.rv_work_image);
                        if (previousListener instanceof RecyclerView.OnItemTouchListener) {
                            imageList.removeOnItemTouchListener((RecyclerView.OnItemTouchListener) previousListener);
                        }
                        OnRecyclerViewItemClickListener imageClickListener = new OnRecyclerViewItemClickListener
                                (imageList) {
                            @Override
                            public void onItemClick(RecyclerView.ViewHolder
                                                          viewHolder) {
                                // Opens the full-screen pager on the tapped image's adapter
                                // position over this item's image URLs, passing a 40dp square
                                // size, a save button, and no long-click support.
                                int imageSize = DensityUtil.dp2px(BabySchoolWorkActivity
                                        .this, 40);
                                ImagePagerActivity.ImageSize imageSize1 = new ImagePagerActivity
                                        .ImageSize(imageSize, imageSize);
                                ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity
                                        .Builder()
                                        .setContext(BabySchoolWorkActivity.this)
                                        .setImageUrls(bean.images)
                                        .setPosition(viewHolder.getAdapterPosition())
                                        .setImageSize(imageSize1)
                                        .setShowSaveButton(true)
                                        .setSupportLongClick(false));
                            }

                            @Override
                            public void onItemLongClick(RecyclerView.ViewHolder
                                                         viewHolder) {
                            }
                        };
                        imageList.addOnItemTouchListener(imageClickListener);
                        imageList.setTag(R.id.rv_work_image, imageClickListener);
                    }
                }
            };
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Shows or hides the empty view over the list, depending on whether the day has any items.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_dynamic, workList.isEmpty());
    }

    /**
     * Handles the assign button, day stepping, the date and class pickers, and passes any other id
     * to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                if (rightButton != null) {
                    // Opens the editor with all classes and the current class, using REQUEST_CODE
                    // so onActivityResult can refresh when it returns RESULT_OK.
                    AssignmentActivity.start(this, classList, String.valueOf(classId), null,
                            kindergarten, REQUEST_CODE);
                }
                break;
            case R.id.iv_next:
                // Calendar is lenient by default, so going past the month's end rolls over. For
                // example, January 31 plus one sets day 32, which becomes February 1.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                dateView.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));
                updateNextButtonState();

                if (userType == 1) {
                    // The date label was just rewritten from calendar, so its text is the
                    // yyyy-MM-dd day for the fetch.
                    loadBabyWorkList(babyId, dateView.getText().toString());
                } else if (userType == 2) {
                    // Teachers skip the fetch until a class has been chosen (classId 0). The date
                    // still moves and is used once classes load.
                    if (classId != 0) {
                        loadStudentWorkList(String.valueOf(classId), dateView.getText().toString());
                    }
                }
                break;
            case R.id.iv_previous:
                // Day 0 rolls back to the previous month's last day. For example, March 1 minus
                // one becomes February 28 or 29.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
                dateView.setText(DateTimeConverter.getCustomString(calendar.getTime(), "yyyy-MM-dd"));
                updateNextButtonState();

                if (userType == 1) {
                    loadBabyWorkList(babyId, dateView.getText().toString());
                } else if (userType == 2) {
                    if (classId != 0) {
                        loadStudentWorkList(String.valueOf(classId), dateView.getText().toString());
                    }
                }
                break;
            case R.id.tv_date:
                // Syncs the picker to calendar first, since the arrows may have moved the day
                // since the picker was built.
                datePicker.setDate(calendar);
                datePicker.show();
                break;
            case R.id.tv_title:
                if (titleView != null) {
                    // The picker is refilled from classList on every open so it reflects the
                    // latest fetch. The current class is preselected only when it is found.
                    classPicker.setPicker(classList);

                    int index = ClassListResponse.indexOfClass(classList, classId);
                    if (index >= 0) {
                        classPicker.setSelectOptions(index);
                    }
                    classPicker.show();
                }
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * options1 indexes classList, which the picker was filled with just before it was shown. The
     * chosen class becomes classId, and its work for the current day is fetched.
     */
    @Override
    public void onOptionsSelect(int options1, int option2, int options3, View v) {
        ClassListResponse.DataBean dataBean = classList.get(options1);
        if (titleView != null) {
            if (dataBean != null) {
                titleView.setText(dataBean.class_name);

                classId = dataBean.class_id;
                loadStudentWorkList(String.valueOf(dataBean.class_id), DateTimeConverter
                        .getCustomString(calendar.getTime(), "yyyy-MM-dd"));
            }
        }
    }

    /**
     * Goes through loadData, so for teachers this refetches the class list and then the work list
     * for the kept classId, instead of fetching the work list directly.
     */
    @Override
    public void onTimeSelect(Date date, View v) {
        calendar.setTime(date);
        dateView.setText(DateTimeConverter.getCustomString(date, "yyyy-MM-dd"));

        updateNextButtonState();
        loadData();
    }

    /**
     * The next arrow is usable only while DateTimeConverter.beforeToday is true for calendar, so
     * stepping cannot pass today. INVISIBLE rather than GONE keeps the arrow's space, so the date
     * label does not shift.
     */
    private void updateNextButtonState() {
        if (DateTimeConverter.beforeToday(calendar.getTime())) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setClickable(true);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
            nextButton.setClickable(false);
        }
    }

    /**
     * Deletes one item on the server. On success it shows the server's message and drops the item
     * from workList locally instead of refetching the day.
     */
    @SuppressLint("CheckResult")
    private void deleteWork(String workId) {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .deleteStudentWork(workId, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(baseResponse -> {
                    LoadDialog.dismiss();
                    showShortToast(baseResponse.msg);
                    removeWorkItem(workId);
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Looks up the item by comparing the string form of each work_id with workId, removes the
     * first match and notifies only that position. An empty list returns early, and an id that is
     * not found changes nothing but the empty-view check.
     */
    private void removeWorkItem(String workId) {
        if (workList.isEmpty()) {
            return;
        }
        int index = -1;
        for (int i = 0, size = workList.size(); i < size; i++) {
            BabyWorkListResponse.DataBean dataBean = workList.get(i);
            if (TextUtils.equals(workId, String.valueOf(dataBean.work_id))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            workList.remove(index);
            adapter.notifyItemRemoved(index);
        }
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_dynamic, workList.isEmpty());
    }

    /**
     * Refetches only when the editor reports RESULT_OK for the class currently shown. Work saved
     * for another class does not appear on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (TextUtils.equals(data.getStringExtra("class_id"), String.valueOf(classId))) {
                loadStudentWorkList(String.valueOf(classId), DateTimeConverter
                        .getCustomString(calendar.getTime(), "yyyy-MM-dd"));
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_baby_school_work;
    }

    /**
     * Opens the screen without a "date" extra, so it starts on today. user_type must be 1 or 2,
     * and baby_id must be non-empty when it is 1, or onCreate throws.
     */
    public static void start(Context context, String babyId, int userType, boolean kindergarten) {
        Intent intent = new Intent(context, BabySchoolWorkActivity.class);

        intent.putExtra("baby_id", babyId);
        intent.putExtra("user_type", userType);
        intent.putExtra("kindergarten", kindergarten);

        context.startActivity(intent);
    }

    /**
     * Request code shared by the assignment launch in onClick and the check in onActivityResult.
     */
    public static final int REQUEST_CODE = 100;
}
