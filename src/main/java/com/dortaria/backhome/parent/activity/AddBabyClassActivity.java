/*
 * Lets the user join a class for a given child, or join a school, by typing or scanning a code.
 * start packs the mode and an optional babyId into the intent, and onCreate checks them before any
 * views are set up. The add button sends the code through ParentApi for a class or TeacherApi for
 * a school. The scan button asks for camera permission, opens the QR scanner, and the scan result
 * fills the input. Server outcomes are shown in BabyClassAddResultDialog, and confirming it closes
 * the screen only after a success.
 */
package com.dortaria.backhome.parent.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.exception.ApiAccessException;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.event.JoinSchoolEvent;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.widget.BabyClassAddResultDialog;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.ZBarQRCodeScanHelper;
import com.dortaria.backhome.widget.LoadDialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * 添加班级/学校
 */
public class AddBabyClassActivity extends BaseAppActivity implements
        BabyClassAddResultDialog.OnClickDialogButtonListener,
        PermissionUtil.OnPermissionResultListener {
    private static final String TAG = "AddBabyClassActivity";

    /**
     * Request code for the QR scanner; onActivityResult uses it to pick out the scan result.
     */
    private static final int REQUEST_CODE_SCAN = 100;
    public static final int TYPE_ADD_CLASS = 0;
    public static final int TYPE_ADD_SCHOOL = 1;
    /**
     * Mode read from the "add_type" extra; onCreate throws unless it equals one of the two TYPE_
     * constants.
     */
    private int addType;

    @Retention(RetentionPolicy.SOURCE)
    @interface AddType {

    }

    private EditText codeInput;
    private Button addButton;
    private Button scanButton;

    /**
     * Child the class join is for. It is required in class mode and may be null in school mode.
     */
    private String babyId;

    public static void start(Context context, int addType, String babyId) {
        Intent intent = new Intent(context, AddBabyClassActivity.class);
        intent.putExtra("add_type", addType);
        // A null or empty babyId is left out of the extras, so getStringExtra later returns null
        // for it.
        if (!TextUtils.isEmpty(babyId)) {
            intent.putExtra("baby_id", babyId);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_baby_class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The checks run before super.onCreate and view setup, so a bad intent fails early. A
        // missing extra defaults to -1 and is rejected.
        addType = getIntent().getIntExtra("add_type", -1);
        if (addType != TYPE_ADD_CLASS && addType != TYPE_ADD_SCHOOL) {
            throw new IllegalArgumentException("addType must be TYPE_ADD_CLASS or TYPE_ADD_SCHOOL");
        }
        babyId = getIntent().getStringExtra("baby_id");
        // Class mode needs a child id for the join request. Without one the activity throws rather
        // than send an empty id.
        if (addType == TYPE_ADD_CLASS && TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null when addType is equals to TYPE_ADD_CLASS");
        }
        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
    }

    private void initViews() {
        if (addType == TYPE_ADD_CLASS) {
            LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_class_add_class));
        } else if (addType == TYPE_ADD_SCHOOL) {
            LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_no_school_join_now));
        }
        codeInput = (EditText) findViewById(R.id.et_input);
        addButton = (Button) findViewById(R.id.btn_add);
        scanButton = (Button) findViewById(R.id.btn_scan);
    }

    private void setListeners() {
        addButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == addButton) {
            submitCode(codeInput.getText().toString());
        } else if (view == scanButton) {
            // The scanner is opened from onGranted once the camera permission has been granted.
            PermissionUtil.requestPermissions(this, this,
                    new String[]{Manifest.permission.CAMERA});
        } else {
            super.onClick(view);
        }
    }

    private void submitCode(String code) {
        // An empty code is rejected locally with a hint toast, and focus returns to the input; no
        // request is sent.
        if (TextUtils.isEmpty(code)) {
            showShortToast(R.string.baby_class_input_code_hint);
            codeInput.requestFocus();
            return;
        }

        if (addType == TYPE_ADD_CLASS) {
            joinClass(code);
        } else if (addType == TYPE_ADD_SCHOOL) {
            joinSchool(code);
        }
    }

    private void joinSchool(String code) {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .applyToJoinSchool(GlobalTokenHolder.getToken(), code)
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    // Posted as sticky, so a subscriber that registers after this point still
                    // receives the join notification.
                    EventBus.getDefault().postSticky(new JoinSchoolEvent());
                    new BabyClassAddResultDialog(this, true, "加入成功",
                            response.msg, this).showDialog();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    // An ApiAccessException has its message shown in the failure dialog, where
                    // confirming keeps the screen open. Any other throwable only gets a toast with
                    // its message.
                    if (throwable instanceof ApiAccessException) {
                        ApiAccessException exception = (ApiAccessException) throwable;
                        new BabyClassAddResultDialog(this, false, "加入失败",
                                exception.getMessage(), this).showDialog();
                    } else {
                        showShortToast(throwable.getMessage());
                    }
                });
    }

    private void joinClass(String code) {
        LoadDialog.show(this);
        // Same flow as joinSchool, but it goes through ParentApi with babyId and posts no event on
        // success.
        RetrofitManager.getInstance().get(ParentApi.class)
                .applyToJoinClass(babyId, GlobalTokenHolder.getToken(), code)
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    new BabyClassAddResultDialog(this, true, "添加成功",
                            response.msg, this).showDialog();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    if (throwable instanceof ApiAccessException) {
                        ApiAccessException exception = (ApiAccessException) throwable;
                        new BabyClassAddResultDialog(this, false, "添加失败",
                                exception.getMessage(), this).showDialog();
                    } else {
                        showShortToast(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onConfirm(View view, boolean successful) {
        // Only a confirmed success closes the screen. After a failure the user stays and can
        // correct or rescan the code.
        if (successful) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanned text replaces whatever was typed and is not submitted until the add button
        // is pressed.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            String code = ZBarQRCodeScanHelper.obtainScanResult(resultCode, data);
            codeInput.setText(code);
        }
    }

    @Override
    public void onGranted(List<String> permissions) {
        ZBarQRCodeScanHelper.openQRScanner(this, REQUEST_CODE_SCAN);
    }
}
