/*
 * Shows one child's profile, loaded by the id passed in the intent, and lets only the user who
 * created it change the avatar, gender and birthday, or delete the child while it has no class.
 * onCreate checks the id, looks up the views, builds the date picker and starts loadBabyDetail,
 * which stores baby, works out canEdit and hands off to bindBabyDetail for display. Edit clicks go
 * through the gender dialog, the date picker, or the permission, image selector, crop and upload
 * chain, and each path ends in updateBabyInfo, which patches the local state only after the server
 * succeeds. The modified and removed flags are turned into sticky BabyEvent posts in finish so
 * other screens can refresh.
 */
package com.dortaria.backhome.parent.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.QRCodeInfoActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.bean.QRCodeBean;
import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.backhome.common.imageloader.GlideImageConfigHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyDetailResponse;
import com.dortaria.backhome.parent.event.BabyEvent;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.DialogUtil;
import com.dortaria.backhome.util.ImageCropHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.PopupWindowHelper;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.MediaUtil;
import com.bigkoo.pickerview.TimePickerView;
import com.isseiaoki.simplecropview.CropImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * 宝宝详情：只有创建者可以编辑
 */
public class BabyDetailActivity extends BaseAppActivity implements DialogUtil.GenderDialogListener, PermissionUtil.OnPermissionResultListener, CommonPopupWindow.ViewInterface, TimePickerView.OnTimeSelectListener {

    /**
     * Tag used for every Timber error log in this activity.
     */
    private static final String TAG = "BabyDetailActivity";

    /**
     * Request code for the image selector; its result list supplies the path that is cropped.
     */
    private static final int REQUEST_PICK_IMAGE = 100;
    /**
     * Request code for the crop screen; its result is turned into a Uri, uploaded, then saved as
     * the avatar.
     */
    private static final int REQUEST_CROP_AVATAR = 101;

    /**
     * Values of the what argument of updateBabyInfo; each one fixes the type of its object
     * argument: a Uri for the avatar, the dialog label String for gender, a yyyy-MM-dd String for
     * the birthday.
     */
    private static final int UPDATE_AVATAR = 1000;
    private static final int UPDATE_GENDER = 1001;
    private static final int UPDATE_BIRTHDAY = 1002;

    /**
     * Set by each successful edit; finish posts a sticky modified event when it is true.
     */
    private boolean modified;
    /**
     * Set only after the server confirms removal, just before finish, so finish posts a removed
     * event.
     */
    private boolean removed;

    /**
     * True only when the logged-in user id equals created_user_id; it stays false until the load
     * succeeds, so edit clicks made earlier are ignored.
     */
    private boolean canEdit;

    private View moreView;
    /**
     * Built on the first tap of the title button and passed back to the helper on later taps;
     * tv_remove and tv_cancel exist only inside it, so it is non-null when they are clicked.
     */
    private CommonPopupWindow popupWindow;

    private View takePictureLayout;

    private ImageView avatarView;

    private TextView nameGenderView;

    private View arrowRightView;
    private View qrCodeLayout;

    private View genderLayout;
    private TextView genderText;
    private View genderArrowView;

    private View birthDateLayout;
    private TextView birthDateText;
    private View birthDateArrowView;

    private TextView relationText;
    private TextView schoolText;
    private TextView classText;
    private TextView seatNumberText;

    /**
     * Date-only picker whose selections arrive in onTimeSelect.
     */
    private TimePickerView timePicker;
    /**
     * Captured once at creation and used as the picker's default when the baby has no birthday.
     */
    private Calendar calendar;

    /**
     * Null until loadBabyDetail succeeds; gender and birthday edits update it in place.
     */
    private BabyDetailResponse.DataBean baby;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra yields -1, so an absent, zero or negative id all stop the activity here.
        int babyId = getIntent().getIntExtra("baby_id", -1);
        if (babyId <= 0) {
            throw new NullPointerException("babyId cannot be null");
        }

        // Must be set before initViews, which reads its year for the picker range.
        calendar = Calendar.getInstance();

        super.onCreate(savedInstanceState);

        initViews();

        setClickListeners();

        loadBabyDetail(babyId);
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_detail_title));

        moreView = findViewById(R.id.iv_right);
        moreView.setVisibility(View.GONE);

        takePictureLayout = findViewById(R.id.ll_take_picture);

        avatarView = (ImageView) findViewById(R.id.iv_head);
        nameGenderView = (TextView) findViewById(R.id.tv_name_gender);
        arrowRightView = findViewById(R.id.iv_arrow_right);

        qrCodeLayout = findViewById(R.id.ll_baby_qr_code);

        genderLayout = findViewById(R.id.ll_baby_gender);
        genderText = (TextView) findViewById(R.id.tv_baby_gender);
        genderArrowView = findViewById(R.id.iv_arrow_right_baby_gender);

        birthDateLayout = findViewById(R.id.ll_baby_born_date);
        birthDateText = (TextView) findViewById(R.id.tv_baby_born_date);
        birthDateArrowView = findViewById(R.id.iv_arrow_right_baby_born_date);

        relationText = (TextView) findViewById(R.id.tv_baby_relation);
        schoolText = (TextView) findViewById(R.id.tv_baby_school);
        classText = (TextView) findViewById(R.id.tv_baby_class);
        seatNumberText = (TextView) findViewById(R.id.tv_baby_sit_number);

        // Only year, month and day are shown; if the current year is Y, the picker spans Y-15 to
        // Y.
        timePicker = new TimePickerView.Builder(this, this).setDate(calendar)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setRange(calendar.get(Calendar.YEAR) - 15, calendar.get(Calendar.YEAR))
                .build();
    }

    /**
     * All rows and the title button share onClick; the popup's own buttons are wired in onInflate.
     */
    private void setClickListeners() {
        takePictureLayout.setOnClickListener(this);
        qrCodeLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        birthDateLayout.setOnClickListener(this);
        moreView.setOnClickListener(this);
    }

    @SuppressLint("CheckResult")
    private void loadBabyDetail(int babyId) {
        // The dialog is dismissed on both success and error.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class).getBabyDetail(String.valueOf(babyId), GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleResponse)
                .compose(RxUtil.compose(this))
                .subscribe(data -> {
                    LoadDialog.dismiss();
                    BabyDetailActivity.this.baby = data;

                    UserInfo userInfo = UserUtil.getUserInfo();
                    // No stored user info means no edit rights.
                    canEdit = userInfo != null && userInfo.user_id == baby.created_user_id;
                    // Binding comes after canEdit is set because bindBabyDetail uses it to show or
                    // hide the edit controls.
                    bindBabyDetail(data);
                }, error -> {
                    LoadDialog.dismiss();
                    Timber.tag(TAG).e(error);
                    // On failure baby stays null; edit rows are blocked by canEdit and the QR row
                    // checks baby itself.
                    showShortToast(error.getMessage());
                });
    }

    /**
     * Fills every field from the loaded data and sets control visibility from canEdit.
     */
    private void bindBabyDetail(BabyDetailResponse.DataBean baby) {
        //用户头像和性别信息
        ImageLoader.loadImageCircle(avatarView, baby.avatar);
        nameGenderView.setText(baby.name);

        // Gender 1 gets the boy icon and 2 the girl icon; any other value leaves no icon and empty
        // gender text.
        Drawable drawable = null;
        if (baby.gender == 1) {
            drawable = getResources().getDrawable(R.mipmap.xingbie_boy);
        } else if (baby.gender == 2) {
            drawable = getResources().getDrawable(R.mipmap.xingbie_girl);
        }

        if (drawable != null) {
            // The icon is 13dp converted to pixels for this screen's density.
            int size = DensityUtil.dp2px(this, 13.0F);
            drawable.setBounds(0, 0, size, size);//必须设置图片大小，否则不显示
            nameGenderView.setCompoundDrawables(null, null, drawable, null);//设置到控件中
        }

        //性别和生日信息
        genderText.setText(baby.gender == 1 ? "男" : baby.gender == 2 ? "女" : "");
        birthDateText.setText(baby.birthday);

        //家长信息和学校信息
        relationText.setText(baby.relation);
        schoolText.setText(baby.school != null ? baby.school.name : "");
        classText.setText(baby.class_info != null ? baby.class_info.name : "");
        seatNumberText.setText(String.valueOf(baby.room_num));

        // The arrows mark rows the user can edit; the delete button also needs the child to have
        // no class.
        if (canEdit) {
            if (baby.class_info == null) {
                moreView.setVisibility(View.VISIBLE);//有编辑权限而且没有分班的宝宝才能删除
            } else {
                moreView.setVisibility(View.GONE);
            }

            arrowRightView.setVisibility(View.VISIBLE);
            genderArrowView.setVisibility(View.VISIBLE);
            birthDateArrowView.setVisibility(View.VISIBLE);
        } else {
            moreView.setVisibility(View.GONE);

            arrowRightView.setVisibility(View.GONE);
            genderArrowView.setVisibility(View.GONE);
            birthDateArrowView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Handles both the screen rows and the popup items; any other id goes to the base
        // activity.
        switch (v.getId()) {
            case R.id.iv_right:
                popupWindow = PopupWindowHelper.showPopupWindowAsDropDown(this, popupWindow, R.layout.popup_student_info, moreView, this);
                break;

            case R.id.ll_baby_born_date:
                if (!canEdit) {
                    return;
                }

                // Opens the picker on the stored birthday when it parses as yyyy-MM-dd; if parsing
                // fails, the fresh Calendar keeps the current time.
                if (baby.birthday != null) {
                    Calendar calendar = Calendar.getInstance();
                    Date date = DateTimeConverter.convertToDate(baby.birthday, "yyyy-MM-dd");
                    if (date != null) {
                        calendar.setTime(date);
                    }
                    timePicker.setDate(calendar);
                } else {
                    // Without a birthday the picker falls back to the time captured in onCreate.
                    timePicker.setDate(this.calendar);
                }
                timePicker.show();
                break;

            case R.id.ll_baby_gender:
                if (!canEdit) {
                    return;
                }

                // The preselected index comes from the shown label: "男" gives 0, anything else,
                // including empty text, gives 1.
                String text = genderText.getText().toString();
                DialogUtil.showGenderDialog(this, TextUtils.equals("男", text) ? 0 : 1, this);
                break;

            case R.id.ll_baby_qr_code:
                // The QR screen needs loaded data but not edit rights.
                if (baby == null) {
                    return;
                }
                QRCodeInfoActivity.start(this, new QRCodeBean(baby.baby_id, baby.nickname, baby.name, baby.avatar));
                break;

            case R.id.ll_take_picture:
                if (!canEdit) {
                    return;
                }

                // Image selection starts only from onGranted, once both permissions are given.
                PermissionUtil.requestPermissions(this, this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"});
                break;

            case R.id.tv_remove:
                popupWindow.dismiss();
                // Repeats the visibility rule from bindBabyDetail before calling removeBaby.
                if (canEdit && baby.class_info == null) {
                    removeBaby();
                }
                break;

            case R.id.tv_cancel:
                popupWindow.dismiss();
                break;

            default:
                super.onClick(v);
        }
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The selector returns paths under "select_result"; only the first is cropped.
            case REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> images = data.getStringArrayListExtra("select_result");
                    if (images != null && !images.isEmpty()) {
                        // Crops to a circle at no more than 800x800 and quality 90, and returns
                        // through REQUEST_CROP_AVATAR.
                        ImageCropHelper.startCropAvatar(this,
                                images.get(0),
                                ImageCropHelper.ImageCropParamsBuilder.create()
                                        .compressQuality(90)
                                        .cropMode(CropImageView.CropMode.CIRCLE)
                                        .outputMaxSize(800, 800)
                                        .build(),
                                REQUEST_CROP_AVATAR);
                    }
                }
                break;

            case REQUEST_CROP_AVATAR:
                // A null Uri ends the flow without an upload.
                Uri croppedImageUri = ImageCropHelper.onActivityResult(resultCode, data);
                if (croppedImageUri != null) {
                    String filePath = MediaUtil.getPathFromUri(this, croppedImageUri);
                    if (!TextUtils.isEmpty(filePath)) {
                        LoadDialog.show(this);
                        // The file is uploaded first, and the returned server path is then saved
                        // with modifyBabyInfo; the local Uri rides along so the avatar view can
                        // show the cropped file once the save succeeds.
                        UploadFileUtil.uploadAvatar(filePath)
                                .compose(RxUtil.compose(this))
                                .subscribe(result -> {
                                    LoadDialog.dismiss();
                                    // A null result only dismisses the dialog; an unsuccessful one
                                    // shows its message.
                                    if (result != null) {
                                        if (result.isSuccessful()) {
                                            Map<String, String> params = new HashMap<>(1);
                                            params.put("avatar", result.getPath());
                                            updateBabyInfo(params, UPDATE_AVATAR, croppedImageUri);
                                        } else {
                                            showShortToast(result.msg);
                                        }
                                    }
                                }, error -> {
                                    LoadDialog.dismiss();
                                    Timber.tag(TAG).e(error);
                                    showShortToast(error.getMessage());
                                });
                    }
                }
                break;
        }
    }

    @Override
    public void onGranted(List<String> grantedPermissionList) {
        // Single selection of one image, with a camera option in the picker.
        MultiImageSelector.create().showCamera(true).single().count(1).start(this, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onGenderSelected(int position, String gender) {
        Map<String, String> params = new HashMap<>(1);
        String value = null;

        if (TextUtils.equals(gender, "男")) {
            value = "1";
        } else if (TextUtils.equals(gender, "女")) {
            value = "2";
        }

        if (value != null) {
            params.put("gender", value);
            // The label is passed on so the success branch can update the icon, the text and
            // baby.gender.
            updateBabyInfo(params, UPDATE_GENDER, gender);
        }
    }

    @Override
    public void onTimeSelect(Date date, View view) {
        Date now = new Date();
        // Dates after the current moment are rejected with a toast and no request is sent.
        if (date.after(now)) {
            showShortToast("宝宝生日不能晚于今天");
            return;
        }

        // Uses the same yyyy-MM-dd pattern that onClick parses when the picker is reopened.
        String dateStr = DateTimeConverter.getCustomString(date, "yyyy-MM-dd");

        Map<String, String> params = new HashMap<>(1);
        params.put("birthday", dateStr);
        updateBabyInfo(params, UPDATE_BIRTHDAY, dateStr);
    }

    @SuppressLint("CheckResult")
    private void updateBabyInfo(Map<String, String> params, int what, Object object) {
        LoadDialog.show(this);
        // Reached only after a successful load, since every caller is gated by canEdit.
        RetrofitManager.getInstance().get(ParentApi.class).modifyBabyInfo(String.valueOf(baby.baby_id), GlobalTokenHolder.getToken(), params)
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(data -> {
                    LoadDialog.dismiss();
                    switch (what) {
                        case UPDATE_AVATAR:
                            modified = true;
                            // Only the view changes to the local cropped Uri; baby.avatar keeps
                            // its loaded value.
                            Uri uri = (Uri) object;
                            ImageLoader.loadImage(avatarView, uri, GlideImageConfigHolder.getCircleRequestOptions());

                            break;

                        case UPDATE_GENDER:
                            String gender = (String) object;
                            Drawable drawable = null;
                            if (TextUtils.equals(gender, "男")) {
                                baby.gender = 1;
                                drawable = getResources().getDrawable(R.mipmap.xingbie_boy);
                            } else if (TextUtils.equals(gender, "女")) {
                                baby.gender = 2;
                                drawable = getResources().getDrawable(R.mipmap.xingbie_girl);
                            }

                            if (drawable != null) {
                                int size = DensityUtil.dp2px(this, 13.0F);
                                drawable.setBounds(0, 0, size, size);//必须设置图片大小，否则不显示
                                nameGenderView.setCompoundDrawables(null, null, drawable, null);//设置到控件中
                            }

                            // Writing the label back lets the next gender dialog preselect it.
                            this.genderText.setText(gender);
                            modified = true;
                            break;

                        case UPDATE_BIRTHDAY:
                            modified = true;
                            baby.birthday = (String) object;
                            birthDateText.setText(baby.birthday);

                            break;
                    }
                }, error -> {
                    Timber.tag(TAG).e(error);
                    LoadDialog.dismiss();
                    showShortToast(error.getMessage());
                });
    }

    //家长端删除宝宝接口
    @SuppressLint("CheckResult")
    private void removeBaby() {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class).removeBaby(String.valueOf(baby.baby_id), GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(data -> {
                    LoadDialog.dismiss();
                    showShortToast(data.msg);
                    // Set before finish so the override below posts the removed event.
                    removed = true;
                    finish();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable, "onError: ");
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    @Override
    public void finish() {
        if (modified) {
            EventBus.getDefault().postSticky(new BabyEvent("type_modified", baby.baby_id));
        }
        if (removed) {
            EventBus.getDefault().postSticky(new BabyEvent("type_removed", baby.baby_id));
        }
        super.finish();
    }

    @Override
    public void onInflate(View root, int layoutId) {
        switch (layoutId) {
            case R.layout.popup_student_info:
                TextView tvRemove = (TextView) root.findViewById(R.id.tv_remove);
                tvRemove.setText(R.string.baby_remove);
                View tvCancel = root.findViewById(R.id.tv_cancel);
                tvRemove.setOnClickListener(this);
                tvCancel.setOnClickListener(this);

                break;
        }
    }

    /**
     * The id must be positive, or onCreate throws.
     */
    public static void start(Context context, int babyId) {
        Intent intent = new Intent(context, BabyDetailActivity.class);
        intent.putExtra("baby_id", babyId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_baby_detail;
    }

}
