/*
 * Shows one student's profile (avatar, name with gender icon, position, parents and seat number)
 * and, for a master caller, lets them edit the position or seat number or remove the student from
 * the class. onCreate reads the intent extras. Then initViews sets row visibility from isMaster,
 * bindClickListeners routes taps to onClick, and loadStudentDetail fetches the detail, from the
 * parent API when a student id was passed and from the teacher API otherwise. The fetched detail
 * is kept in studentDetail, which every edit and the removal need before they act. Edits come back
 * through onActivityResult: a new seat number is sent to the server, and a position change
 * triggers a reload and makes finish report RESULT_OK.
 */
package com.dortaria.backhome.parent.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.SetRemarkActivity;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.teacher.activity.StudentParentInfoActivity;
import com.dortaria.backhome.teacher.activity.StudentPositionSettingActivity;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ClassStudentDetailResponse;
import com.dortaria.backhome.teacher.event.RemoveStudentEvent;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PopupWindowHelper;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.DensityUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * 说明:宝贝资料页<br/>
 */
public class BabyInformationActivity extends BaseAppActivity implements CommonPopupWindow.ViewInterface {

    /**
     * Tag under which Timber logs every network failure on this screen.
     */
    private static final String TAG = "BabyInformationActivity";
    private ImageView avatarView;
    private TextView nameView;
    private View positionLayout;
    private TextView positionView;
    private View parentLayout;
    private TextView parentView;
    private View roomNoLayout;
    private TextView roomNoView;
    private View cardLayout;
    private TextView cardView;
    /**
     * Read from the "master" extra; it gates the more button, the seat row, the edit arrows and
     * every edit or removal action in onClick.
     */
    private boolean isMaster;
    private CommonPopupWindow popupWindow;
    private ImageView moreButton;

    /**
     * Required id from the "baby_id" extra, used in both detail requests and when opening the
     * parent info page.
     */
    private String babyId;
    //班级同学的id
    private String studentId;

    /**
     * Request codes that onActivityResult uses to tell the seat number editor's reply (100) from
     * the position editor's (101).
     */
    private static final int REQUEST_ROOM_NUMBER = 100;
    private static final int REQUEST_POSITION = 101;
    /**
     * Set once the position editor returns RESULT_OK; finish then reports RESULT_OK so the caller
     * learns the data changed.
     */
    private boolean positionChanged;

    /**
     * Null until a detail request succeeds; onClick skips the position, seat and removal actions
     * while it is null, and removeStudent and updateRoomNumber read student_id from it.
     */
    private ClassStudentDetailResponse.DataBean studentDetail;//学生详情

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_baby_information;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate and initViews, since initViews already needs
        // isMaster to choose which rows are shown.
        babyId = getIntent().getStringExtra("baby_id");
        // A missing or empty baby id ends the screen at once with a NullPointerException instead
        // of sending requests with no id.
        if (TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null");
        }
        // A null or empty student id selects the teacher request in loadStudentDetail; a non-empty
        // one selects the parent request for a classmate.
        studentId = getIntent().getStringExtra("student_id");
        isMaster = getIntent().getBooleanExtra("master", false);

        super.onCreate(savedInstanceState);
        // Views must be found before listeners are bound to them and before the request callbacks
        // write into them.
        initViews();
        bindClickListeners();
        loadStudentDetail();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_student_info_title));
        moreButton = (ImageView) findViewById(R.id.iv_right);
        avatarView = (ImageView) findViewById(R.id.iv_head);
        nameView = (TextView) findViewById(R.id.tv_name_gender);
        positionLayout = findViewById(R.id.rl_position);
        positionView = (TextView) findViewById(R.id.tv_position);
        parentLayout = findViewById(R.id.rl_parent);
        parentView = (TextView) findViewById(R.id.tv_parent);
        roomNoLayout = findViewById(R.id.rl_no);
        roomNoView = (TextView) findViewById(R.id.tv_no);
        cardLayout = findViewById(R.id.rl_card);
        cardView = (TextView) findViewById(R.id.tv_card);
        // Non-master callers see neither the more button nor the seat row. The card row and its
        // divider are hidden in both branches.
        if (isMaster) {
            moreButton.setVisibility(View.VISIBLE);
            roomNoLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.gray_line_no).setVisibility(View.VISIBLE);
            cardLayout.setVisibility(View.GONE);
            findViewById(R.id.gray_line_card).setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.GONE);
            roomNoLayout.setVisibility(View.GONE);
            findViewById(R.id.gray_line_no).setVisibility(View.GONE);
            cardLayout.setVisibility(View.GONE);
            findViewById(R.id.gray_line_card).setVisibility(View.GONE);
        }
    }

    /**
     * All five rows route to this activity's onClick, which decides by view id what, if anything,
     * happens.
     */
    private void bindClickListeners() {
        moreButton.setOnClickListener(this);
        positionLayout.setOnClickListener(this);
        parentLayout.setOnClickListener(this);
        roomNoLayout.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
    }

    @SuppressLint("CheckResult")
    private void loadStudentDetail() {
        // The dialog is dismissed in both the success and error callbacks of each branch.
        LoadDialog.show(this);
        // The two branches differ only in which API and arguments they use; their success
        // callbacks fill the same views in the same way.
        if (!TextUtils.isEmpty(studentId)) { //家长调用
            // ResponseHandler.handleResponse unwraps the data bean; any failure it raises reaches
            // the error callback, which logs it, closes the dialog and shows the message as a
            // toast.
            RetrofitManager.getInstance().get(ParentApi.class).getBabyClassmateDetail(babyId, studentId, GlobalTokenHolder.getToken())
                    .compose(RxUtil.<BaseResponse<ClassStudentDetailResponse.DataBean>>compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(dataBean -> {
                        LoadDialog.dismiss();
                        // A null bean leaves the views and studentDetail as they were, so the edit
                        // actions stay disabled if no earlier load succeeded.
                        if (dataBean != null) {
                            studentDetail = dataBean;
                            ImageLoader.loadImageCircle(avatarView, dataBean.avatar);
                            nameView.setText(dataBean.name);
                            Drawable drawable = null;
                            // Gender 1 picks the boy icon; every other value, including 0 or an
                            // unknown code, picks the girl icon.
                            if (dataBean.gender == 1) {
                                drawable = getResources().getDrawable(R.mipmap.xingbie_boy);
                            } else {
                                drawable = getResources().getDrawable(R.mipmap.xingbie_girl);
                            }
                            // setCompoundDrawables draws with the bounds already set on the
                            // drawable, so bounds are set first, here a 14 by 14 dp square
                            // converted to pixels.
                            int size = DensityUtil.dp2px(this, 14);
                            drawable.setBounds(0, 0, size, size);
                            nameView.setCompoundDrawables(null, null, drawable, null);

                            // One 6 by 11 dp arrow drawable is shared by every row that shows it:
                            // master callers get it on the seat, card and position rows, others
                            // only on the parent row.
                            Drawable jianTou = getResources().getDrawable(R.mipmap.qianwang);
                            jianTou.setBounds(0, 0, DensityUtil.dp2px(this, 6), DensityUtil.dp2px(this, 11));
                            if (isMaster) {
                                roomNoView.setCompoundDrawables(null, null, jianTou, null);
                                cardView.setCompoundDrawables(null, null, jianTou, null);
                                positionView.setCompoundDrawables(null, null, jianTou, null);
                            } else {
                                roomNoView.setCompoundDrawables(null, null, null, null);
                                cardView.setCompoundDrawables(null, null, null, null);
                                positionView.setCompoundDrawables(null, null, null, null);
                            }
                            parentView.setCompoundDrawables(null, null, jianTou, null);
                            // Text fields are shown as sent; a reload after a position edit
                            // overwrites them with fresh values.
                            positionView.setText(dataBean.position_display);
                            roomNoView.setText(dataBean.room_num);
                            cardView.setText(dataBean.cardNumber);
                        }

                    }, throwable -> {
                        Timber.tag(TAG).e(throwable);
                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    });
        } else { //老师调用
            // Teacher branch: the same rendering as above, keyed only by babyId.
            RetrofitManager.getInstance().get(TeacherApi.class).getClassStudentDetail(babyId, GlobalTokenHolder.getToken())
                    .compose(RxUtil.<BaseResponse<ClassStudentDetailResponse.DataBean>>compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(dataBean -> {
                        LoadDialog.dismiss();
                        if (dataBean != null) {
                            studentDetail = dataBean;
                            ImageLoader.loadImageCircle(avatarView, dataBean.avatar);
                            nameView.setText(dataBean.name);
                            Drawable drawable = null;
                            if (dataBean.gender == 1) {
                                drawable = getResources().getDrawable(R.mipmap.xingbie_boy);
                            } else {
                                drawable = getResources().getDrawable(R.mipmap.xingbie_girl);
                            }
                            int size = DensityUtil.dp2px(this, 14);
                            drawable.setBounds(0, 0, size, size);
                            nameView.setCompoundDrawables(null, null, drawable, null);

                            Drawable jianTou = getResources().getDrawable(R.mipmap.qianwang);
                            jianTou.setBounds(0, 0, DensityUtil.dp2px(this, 6), DensityUtil.dp2px(this, 11));
                            if (isMaster) {
                                roomNoView.setCompoundDrawables(null, null, jianTou, null);
                                cardView.setCompoundDrawables(null, null, jianTou, null);
                                positionView.setCompoundDrawables(null, null, jianTou, null);
                            } else {
                                roomNoView.setCompoundDrawables(null, null, null, null);
                                cardView.setCompoundDrawables(null, null, null, null);
                                positionView.setCompoundDrawables(null, null, null, null);
                            }
                            parentView.setCompoundDrawables(null, null, jianTou, null);
                            positionView.setText(dataBean.position_display);
                            roomNoView.setText(dataBean.room_num);
                            cardView.setText(dataBean.cardNumber);
                        }

                    }, throwable -> {
                        Timber.tag(TAG).e(throwable);
                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; the popup's tv_cancel and tv_remove also arrive here because
        // onInflate binds them to this activity.
        switch (v.getId()) {
            case R.id.iv_right:
                // The helper receives the current window and returns the one to keep, so the field
                // holds the window last shown, which the cancel and remove cases dismiss.
                popupWindow = PopupWindowHelper.showPopupWindowAsDropDown(this, popupWindow,
                        R.layout.popup_student_info, moreButton, this);
                break;
            case R.id.rl_parent: //点击查看家长信息
                // Passes studentId as it is, which is null or empty when the teacher path loaded
                // this page.
                StudentParentInfoActivity.start(this, babyId, studentId);
                break;
            case R.id.rl_position: //点击修改学生职位
                if (isMaster && studentDetail != null) {
                    // The position list is copied into a new ArrayList before being handed over;
                    // the result returns under REQUEST_POSITION.
                    StudentPositionSettingActivity.start(this, String.valueOf(studentDetail.student_id),
                            new ArrayList<>(studentDetail.position), REQUEST_POSITION);
                }
                break;
            case R.id.rl_no: //编辑学生座位号
                if (isMaster && studentDetail != null) {
                    // Opens the editor prefilled with the seat number currently displayed; the
                    // listener validates input there, and the reply returns under
                    // REQUEST_ROOM_NUMBER.
                    SetRemarkActivity.start(this, getString(R.string.teacher_student_no), roomNoView.getText().toString(),
                            getString(R.string.teacher_student_no_hint), getString(R.string.common_str_finish), true, new OnSetNumberListener(OnSetNumberListener.TYPE_SEAT_NUMBER), REQUEST_ROOM_NUMBER);
                }
                break;
            case R.id.rl_card: //编辑门禁卡号
                break;
            case R.id.tv_cancel: //取消移出班级
                popupWindow.dismiss();
                break;
            case R.id.tv_remove: //确定移除班级
                // The popup is dismissed before the role and data check, so tapping remove closes
                // it even when nothing is removed.
                popupWindow.dismiss();
                if (isMaster && studentDetail != null) {
                    removeStudent();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 移除班级学生
     */
    @SuppressLint("CheckResult")
    private void removeStudent() {
        // On success the removal is posted through EventBus with the student id as a string for
        // any subscribers, and this screen closes with RESULT_OK.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class).deleteClassStudent(String.valueOf(studentDetail.student_id),
                GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(result -> {
                    LoadDialog.dismiss();
                    EventBus.getDefault().post(new RemoveStudentEvent(String.valueOf(studentDetail.student_id)));
                    showShortToast("移出班级成功");
                    // finish keeps this result even when positionChanged is false, because it only
                    // ever sets RESULT_OK and never clears a result.
                    setResult(RESULT_OK);
                    finish();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Static and Serializable, so it carries no reference to the activity and can be handed to
     * SetRemarkActivity.start. onInputComplete returns null to accept input or a message to reject
     * it.
     */
    private static class OnSetNumberListener implements SetRemarkActivity.OnClickFinishListener, Serializable {
        int type;
        static final int TYPE_SEAT_NUMBER = 1;
        static final int TYPE_GATE_CARD_NUMBER = 2;

        OnSetNumberListener(int type) {
            this.type = type;
        }

        /**
         * For both known types a null or empty string is rejected with a type-specific message,
         * and any other type accepts everything. Example: type 1 with "" returns the seat message,
         * and type 1 with "12" returns null.
         */
        @Override
        public String onInputComplete(String inputString) {
            if (type == TYPE_SEAT_NUMBER) {
                if (TextUtils.isEmpty(inputString)) {
                    return "座位号不能为空";
                } else {
                    return null;
                }
            } else if (type == TYPE_GATE_CARD_NUMBER) {
                if (TextUtils.isEmpty(inputString)) {
                    return "门禁卡号不能为空";
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes, or without RESULT_OK, are ignored here after the base
        // class has seen them.
        switch (requestCode) {
            case REQUEST_ROOM_NUMBER:
                if (resultCode == RESULT_OK) {
                    // The seat editor returns its text under the "content" extra.
                    String number = data.getStringExtra("content");
                    updateRoomNumber(number);
                }
                break;
            case REQUEST_POSITION:
                if (resultCode == RESULT_OK) {
                    // The flag is set before the reload, so the caller still gets RESULT_OK even
                    // if the reload fails.
                    positionChanged = true;
                    loadStudentDetail();
                }
                break;
        }
    }

    @Override
    public void finish() {
        // Only ever adds RESULT_OK; when nothing changed, the result stays whatever was set
        // before, such as by removeStudent.
        if (positionChanged) { //职位修改后需要刷新
            setResult(RESULT_OK);
        }
        super.finish();
    }

    /**
     * 修改学生座位号
     *
     * @param number 座位号
     */
    @SuppressLint("CheckResult")
    private void updateRoomNumber(final String number) {
        LoadDialog.show(this);
        // Only the roomNum key is sent, in a map sized for one entry, so this call changes the
        // seat number and nothing else.
        Map<String, Object> params = new HashMap<>(1);
        params.put("roomNum", number);
        RetrofitManager.getInstance().get(TeacherApi.class).modifyClassStudentPositionOrSeatNumber
                (String.valueOf(studentDetail.student_id), GlobalTokenHolder.getToken(), params)
                .compose(RxUtil.<BaseResponse>compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(result -> {
                    LoadDialog.dismiss();
                    // On success the view shows the number that was sent, not a value read back
                    // from the server, and studentDetail is left unchanged.
                    roomNoView.setText(number);
                }, throwable -> {
                    LoadDialog.dismiss();
                    Timber.tag(TAG).e(throwable);
                    showShortToast(throwable.getMessage());
                });
    }


    @Override
    public void onInflate(View view, int layoutResId) {
        // Only the student info popup gets its buttons wired; other layouts pass through
        // untouched.
        if (layoutResId == R.layout.popup_student_info) {
            View removeView = view.findViewById(R.id.tv_remove);
            View cancelView = view.findViewById(R.id.tv_cancel);
            removeView.setOnClickListener(this);
            cancelView.setOnClickListener(this);
        }
    }

    /**
     * 跳转到宝贝资料页
     *
     * @param context
     * @param babyId  宝贝id
     */
    public static void start(Activity context, String babyId, String studentId, boolean isMaster, int requestCode) {
        // The extras use the keys onCreate reads: "baby_id", "student_id" and "master". The page
        // is started for a result, so the caller receives RESULT_OK after a removal or a position
        // change.
        Intent intent = new Intent(context, BabyInformationActivity.class);
        intent.putExtra("baby_id", babyId);
        intent.putExtra("student_id", studentId);
        intent.putExtra("master", isMaster);
        context.startActivityForResult(intent, requestCode);
    }
}
