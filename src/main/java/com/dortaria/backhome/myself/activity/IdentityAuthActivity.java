/*
 * Collects an identity card's front and back photos, number and name, and submits them for
 * verification. Tapping a photo area records the side in uploadSide, asks for storage and camera
 * permissions, and onGranted opens a single-image picker. onActivityResult previews the picked
 * image. uploadPhoto then compresses and uploads it, stores the returned server path for that
 * side, and calls recognizeIdCard, which fills the form from the server's reading. Submit
 * validates the fields and calls submitIdentity; on success or an already-verified reply, goToMain
 * stores the fetched user detail and opens MainActivity. The back arrow and the back key both
 * clear the saved login and return to LoginActivity.
 */
package com.dortaria.backhome.myself.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.application.UserInfoHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.event.LoginEvent;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.api.result.IdCardOcrResponse;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.util.UserUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.PatternUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class IdentityAuthActivity extends BaseAppActivity implements PermissionUtil.OnPermissionResultListener {

    private static final String TAG = "IdentityAuthActivity";
    /**
     * Request code for the picker started in onGranted. onActivityResult ignores any other code.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 100;

    private RelativeLayout frontLayout;  // 身份证正面图片布局
    private ImageView frontImage;  // 身份证正面图片
    private RelativeLayout backLayout;  // 身份证反面图片布局
    private ImageView backImage;  // 身份证反面图片
    private EditText idNumberEdit;  // 身份证号码输入框
    private EditText nameEdit;  // 姓名输入框
    private Button submitButton;  // 提交认证按钮

    /**
     * These hold server paths from the upload response, not local files. Each stays null until
     * that side's upload succeeds, and submitIdentity leaves out any that are empty.
     */
    private String frontPath;
    private String backPath;
    /**
     * 0 marks the front and 1 the back. Each tap on a photo area sets it before the picker opens,
     * and the preview, upload and OCR steps read it later.
     */
    private int uploadSide = 2;  // 区分正反面

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_identity_auth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        setListeners();
    }

    private void initViews() {
        TextView titleText = findViewById(R.id.tv_title);
        titleText.setText(getResources().getString(R.string.auth_id));

        frontLayout = findViewById(R.id.rl_upload_z);
        frontImage = findViewById(R.id.iv_upload_z);
        backLayout = findViewById(R.id.rl_upload_f);
        backImage = findViewById(R.id.iv_upload_f);
        idNumberEdit = findViewById(R.id.et_id_card_no);
        nameEdit = findViewById(R.id.et_name);
        submitButton = findViewById(R.id.btn_submit);
    }

    private void setListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        frontLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both photo areas request the same two permissions and differ only in uploadSide. The
            // picker itself opens from onGranted.
            case R.id.rl_upload_f:
                uploadSide = 1;
                PermissionUtil.requestPermissions(this, this
                        , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                break;
            case R.id.rl_upload_z:
                uploadSide = 0;
                PermissionUtil.requestPermissions(this, this
                        , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                break;
            // Photos are not required to submit. The checks run in order (number empty, number
            // format, name empty) and stop at the first failure with a toast and focus on that
            // field.
            case R.id.btn_submit:
                String idNumber = idNumberEdit.getText().toString();
                if (TextUtils.isEmpty(idNumber)) {
                    showShortToast(R.string.auth_input_id_number_hint);
                    idNumberEdit.requestFocus();
                    return;
                }
                if (!PatternUtil.isIdCardNumber(idNumber)) {
                    showShortToast(R.string.auth_input_id_number_error);
                    idNumberEdit.requestFocus();
                    return;
                }
                String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    showShortToast(R.string.auth_input_name_hint);
                    nameEdit.requestFocus();
                    return;
                }
                // 提交身份信息到系统
                submitIdentity(idNumber, name, backPath, frontPath);
                break;
            // Pressing the arrow has the same effect as onBackPressed, and this branch finishes
            // the activity itself.
            case R.id.iv_back:
                // 未验证身份时，重新登陆，清空登录状态
                UserUtil.clearAllUserInfo();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Saved user info is cleared and LoginActivity started before super closes this activity.
     */
    @Override
    public void onBackPressed() {
        // 清空登录状态
        UserUtil.clearAllUserInfo();
        startActivity(new Intent(this, LoginActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's RESULT_OK reply is handled. The selector returns paths in the
        // "select_result" list, and since it runs in single mode only the first entry is used.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            ArrayList<String> imagePathList = data.getStringArrayListExtra("select_result");
            if (imagePathList != null && !imagePathList.isEmpty()) {
                String imagePath = imagePathList.get(0);
                // This dialog is dismissed by recognizeIdCard, by the upload handlers or by the
                // compression error handler.
                LoadDialog.show(this);
                // The preview goes to the front image when uploadSide is 0 and to the back image
                // otherwise.
                if (uploadSide == 0) {
                    ImageLoader.loadImage(frontImage, imagePath);
                } else {
                    ImageLoader.loadImage(backImage, imagePath);
                }
                // 上传并识别身份证
                uploadPhoto(imagePath);
            }
        }
    }

    /**
     * 上传用户身份证照片，并识别身份证
     * @param path 文件路径
     */
    @SuppressLint("CheckResult")
    private void uploadPhoto(String path) {
        // compressImage with quality 50 returns null on failure. The emitter turns that into an
        // IOException, so the outer error handler dismisses the dialog.
        Observable.create((ObservableOnSubscribe<File>) emitter -> {
            File file = UploadFileUtil.compressImage(path, 50);
            if (file == null) {
                emitter.onError(new IOException(path + "压缩不成功"));
                return;
            }
            emitter.onNext(file);
            emitter.onComplete();
        })
                .compose(RxUtil.compose(this))
                .subscribe(file ->
                // 进行OCR识别
                    UploadFileUtil.uploadImage(file.getAbsolutePath())
                    .compose(RxUtil.compose(this))
                    .subscribe(uploadResponse -> {
                        // code 0 means success. That path leaves the dialog open for
                        // recognizeIdCard to dismiss, and every other branch dismisses it here.
                        // The server path is stored for the current side and also sent as the OCR
                        // side string; for example, side 1 sends "1".
                        if (uploadResponse != null) {
                            if (uploadResponse.code == 0) {
                                if (uploadSide == 0) {
                                    frontPath = uploadResponse.getPath();
                                } else {
                                    backPath = uploadResponse.getPath();
                                }
                                // 识别身份证
                                recognizeIdCard(uploadResponse.getPath(), uploadSide + "");
                            } else {
                                LoadDialog.dismiss();
                                showShortToast(uploadResponse.msg);
                            }
                        } else {
                            LoadDialog.dismiss();
                            showShortToast(R.string.common_str_network_error);
                        }
                    }, error -> {
                        Timber.tag(IdentityAuthActivity.TAG).e(error);
                        LoadDialog.dismiss();
                        showShortToast(error.getMessage());
                    }), error -> {
            // The outer error branch, reached when compression fails, only dismisses the dialog.
            // It shows no toast and logs nothing.
            LoadDialog.dismiss();
        });
    }

    /**
     * 识别身份证
     * @param imagePath 文件URL地址
     * @param side 身份证正反面，0-正面，1-反面
     */
    @SuppressLint("CheckResult")
    private void recognizeIdCard(String imagePath, String side) {
        // The token, the uploaded server path and the side string go to the OCR endpoint. Both
        // branches dismiss the dialog left open by uploadPhoto.
        RetrofitManager.getInstance().get(UserApi.class)
                .uploadIdCardOcr(GlobalTokenHolder.getToken(), imagePath, side)
                .compose(RxUtil.compose(this))
                .subscribe(idCardOcrResponse -> {
                    LoadDialog.dismiss();
                    if (idCardOcrResponse != null) {
                        if (idCardOcrResponse.isSuccessful()) {
                            IdCardOcrResponse.IdData data = idCardOcrResponse.data;
                            // Only non-empty fields overwrite the inputs, so a blank name from OCR
                            // keeps what the user typed. A successful reply with no data shows the
                            // server message.
                            if (data != null) {
                                // 服务器识别身份证成功，自动填充表单
                                if (!TextUtils.isEmpty(data.name)) {
                                    nameEdit.setText(data.name);
                                }
                                if (!TextUtils.isEmpty(data.id_number)) {
                                    idNumberEdit.setText(data.id_number);
                                }
                            } else {
                                showShortToast(idCardOcrResponse.msg);
                            }
                        } else {
                            showShortToast(idCardOcrResponse.msg);
                        }
                    } else {
                        showShortToast(R.string.common_str_network_error);
                    }
                }, error -> {
                    Timber.tag(IdentityAuthActivity.TAG).e(error);
                    LoadDialog.dismiss();
                    showShortToast(error.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void submitIdentity(String idNumber, String name, String backUrl, String frontUrl) {
        // The photo keys are added only when non-empty, so a submit with no uploads sends just
        // idNumber and name.
        Map<String, String> params = new HashMap<>();
        params.put("idNumber", idNumber);
        params.put("name", name);
        if (!TextUtils.isEmpty(backUrl)) {
            params.put("idPhotoBack", backUrl);
        }
        if (!TextUtils.isEmpty(frontUrl)) {
            params.put("idPhotoFront", frontUrl);
        }
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(UserApi.class)
                .authenticateUser(GlobalTokenHolder.getToken(), params)
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(data -> {
                    LoadDialog.dismiss();
                    // Any success marks the user checked. An already-verified user can also come
                    // back as an error, which matches the exact text below. Both go on to the
                    // main screen.
                    // 已验证，跳转到主页面
                    UserUtil.saveUserChecked(true);
                    goToMain();
                }, error -> {
                    // The error message is shown as a toast even for the already-verified text
                    // before moving on. Any other message is logged and the user stays on this
                    // page.
                    LoadDialog.dismiss();
                    showShortToast(error.getMessage());
                    // 已验证，跳转到主页面
                    if (TextUtils.equals(error.getMessage(), "该用户身份已验证")) {
                        UserUtil.saveUserChecked(true);
                        goToMain();
                    } else {
                        Timber.tag(IdentityAuthActivity.TAG).e(error);
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void goToMain() {
        // Fetches the current user detail with the stored token. On success it saves the JSON,
        // sets the current user, stores the update time, posts a LoginEvent, then opens
        // MainActivity and finishes. A null user leaves the page as it is, and an error shows its
        // message.
        RetrofitManager.getInstance().get(UserApi.class).getUserDetail(GlobalTokenHolder.getToken())
                .map(ResponseHandler::handleResponse).compose(RxUtil.compose(this))
                .subscribe(userInfo -> {
                    dismissLoadDialog();
                    if (userInfo != null) {
                        // 跳转到首页
                        UserUtil.saveUserInfoJSON(userInfo);
                        UserInfoHolder.setCurrentUser(userInfo);
                        UserUtil.saveUserInfoLastUpdateTimestamp(System.currentTimeMillis());
                        EventBus.getDefault().post(new LoginEvent(userInfo));
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                }, error -> {
                    Timber.tag(IdentityAuthActivity.TAG).e(error);
                    dismissLoadDialog();
                    showShortToast(error.getMessage());
                });
    }

    /**
     * PermissionUtil calls this once the requested permissions are granted; the perms list is not
     * read. The picker lets the user take a photo or choose one image, and returns with
     * REQUEST_CODE_PICK_IMAGE.
     */
    @Override
    public void onGranted(List<String> perms) {
        // 选择单张图片
        MultiImageSelector.create().showCamera(true)
                .single().count(1)
                .start(this, REQUEST_CODE_PICK_IMAGE);
    }
}
