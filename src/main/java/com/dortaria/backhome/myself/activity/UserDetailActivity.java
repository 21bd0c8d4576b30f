/*
 * Shows the signed-in user's profile and lets the user change the avatar, nickname, gender and
 * signature. onCreate finds the views, binds the row clicks to onClick and loads the profile once
 * into userInfo; the QR code, nickname and signature rows do nothing until that load succeeds.
 * Each edit gathers a value from a dialog or a child screen and sends one field through
 * submitUserUpdate, then updates the visible text and the cached userInfo on success. Every
 * successful edit sets infoChanged, and finish() reads that flag to decide whether to post a
 * UserInfoChangedEvent.
 */
package com.dortaria.backhome.myself.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.exception.ApiAccessException;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.myself.event.UserInfoChangedEvent;
import com.dortaria.backhome.util.DialogUtil;
import com.dortaria.backhome.util.ImageCropHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.MediaUtil;
import com.isseiaoki.simplecropview.CropImageView;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Receives gender picks through onGenderSelected and granted permissions through onGranted, and
 * routes every child-screen result through onActivityResult by request code.
 */
public class UserDetailActivity extends BaseAppActivity implements DialogUtil.GenderDialogListener, PermissionUtil.OnPermissionResultListener {

    private static final String TAG = "UserDetailActivity";

    /**
     * The four request codes are distinct, so onActivityResult can tell the image picker, the
     * cropper and the two text editors apart.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 100;

    private static final int REQUEST_CODE_CROP_AVATAR = 102;

    private static final int REQUEST_CODE_NICKNAME = 2001;

    private static final int REQUEST_CODE_SIGNATURE = 2002;

    private View headRow;

    private ImageView avatarImage;

    private View qrCodeRow;

    private View nickRow;

    private TextView nickText;

    private View genderRow;

    private TextView genderText;

    private View signatureRow;

    private TextView signatureText;

    private TextView nameText;

    private TextView phoneText;

    /**
     * Null until loadUserInfo succeeds; the nickname and signature handlers write edits back here
     * so a later edit starts from the current value.
     */
    private UserInfo userInfo;

    /**
     * Set only after a server update succeeds; finish() uses it to decide whether other screens
     * should be told to refresh.
     */
    private boolean infoChanged;



    /**
     * initViews must run before bindClickListeners, because the listeners are attached to the
     * views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindClickListeners();
        loadUserInfo();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.user_detail));
        headRow = findViewById(R.id.rl_head);
        avatarImage = findViewById(R.id.iv_head);
        qrCodeRow = findViewById(R.id.rl_qr_code);
        nickRow = findViewById(R.id.rl_nick);
        nickText = findViewById(R.id.tv_nick);
        genderRow = findViewById(R.id.rl_gender);
        genderText = findViewById(R.id.tv_gender);
        signatureRow = findViewById(R.id.rl_sign);
        signatureText = findViewById(R.id.tv_sign);
        nameText = findViewById(R.id.tv_name);
        phoneText = findViewById(R.id.tv_phone);
    }

    private void bindClickListeners() {
        headRow.setOnClickListener(this);
        qrCodeRow.setOnClickListener(this);
        nickRow.setOnClickListener(this);
        genderRow.setOnClickListener(this);
        signatureRow.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.rl_head:
                // The picker is not opened here: it opens from onGranted once storage and camera
                // permissions are granted.
                PermissionUtil.requestPermissions(UserDetailActivity.this, this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                break;
            case R.id.rl_qr_code:
                // The user id is converted to a string for QRCodeBean, along with nickname, name
                // and avatar.
                if (userInfo != null) {
                    QRCodeInfoActivity.start(UserDetailActivity.this, new QRCodeBean(String.valueOf(userInfo.user_id), userInfo.nickname, userInfo.name, userInfo.avatar));
                }
                break;
            case R.id.rl_nick:
                if (userInfo != null) {
                    // 类型 0：昵称
                    ChangeNickAndSignatureActivity.start(UserDetailActivity.this, 0, userInfo.nickname, REQUEST_CODE_NICKNAME);
                }
                break;
            case R.id.rl_gender:
                // The current selection is read back from the displayed label: "男" gives index 0,
                // "女" gives 1, and anything else, such as the "未填写" placeholder, gives -1.
                final String gender = genderText.getText().toString();
                DialogUtil.showGenderDialog(UserDetailActivity.this, TextUtils.equals("男", gender) ? 0 : TextUtils.equals("女", gender) ? 1 : -1, this);
                break;
            case R.id.rl_sign:
                if (userInfo != null) {
                    // 类型 1：个性签名
                    ChangeNickAndSignatureActivity.start(UserDetailActivity.this, 1, userInfo.signature, REQUEST_CODE_SIGNATURE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading dialog and requests the profile for the current token; both result
     * branches close the dialog.
     */
    @SuppressLint("CheckResult")
    private void loadUserInfo() {
        LoadDialog.show(UserDetailActivity.this);
        final String token = GlobalTokenHolder.getToken();
        RetrofitManager.getInstance().get(UserApi.class).getUserDetail(token)
                .map(response -> {
                    UserInfo userInfo = ResponseHandler.handleResponse(response);
                    // A null profile is turned into an exception so it reaches the error branch
                    // and shows its message as a toast.
                    if (userInfo == null) {
                        throw new Exception("无法获取到用户信息");
                    }
                    return userInfo;
                })
                .compose(RxUtil.compose(UserDetailActivity.this))
                .subscribe(userInfo -> {
                    LoadDialog.dismiss();
                    UserDetailActivity.this.userInfo = userInfo;
                    // 加载头像
                    ImageLoader.loadImageCircle(avatarImage, userInfo.avatar);
                    // 加载昵称
                    nickText.setText(userInfo.nickname);
                    String genderString;
                    // The server stores gender as a string code: "1" is shown as "男", "2" as "女",
                    // and any other value becomes null, so setTextOrDefault shows "未填写".
                    if (String.valueOf(1).equals(userInfo.gender)) {
                        genderString = "男";
                    } else if (String.valueOf(2).equals(userInfo.gender)) {
                        genderString = "女";
                    } else {
                        genderString = null;
                    }
                    // 加载性别
                    setTextOrDefault(genderText, genderString);
                    // 加载个性签名
                    setTextOrDefault(signatureText, userInfo.signature);
                    // 加载姓名
                    setTextOrDefault(nameText, userInfo.name);
                    // 加载手机号码
                    setTextOrDefault(phoneText, userInfo.phone);
                },throwable -> {
                    LoadDialog.dismiss();
                    Timber.tag(TAG).e(throwable);
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Null and empty strings both show the placeholder "未填写" instead of a blank label.
     */
    private void setTextOrDefault(TextView textView, String text) {
        textView.setText(TextUtils.isEmpty(text) ? "未填写": text);
    }

    /**
     * Avatar changes take three steps through this method: the picked image is cropped, the
     * cropped file is uploaded, and the returned path is saved with saveAvatar.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The selector returns its picks under "select_result"; only the first path is
                    // used, and an empty or missing list does nothing.
                    ArrayList<String> selectResult = data.getStringArrayListExtra("select_result");
                    if (selectResult != null && !selectResult.isEmpty()) {
                        // 开启裁剪操作
                        ImageCropHelper.startCropAvatar(
                                this,
                                selectResult.get(0),
                                ImageCropHelper.ImageCropParamsBuilder.create()
                                        .compressQuality(90)
                                        .cropMode(CropImageView.CropMode.CIRCLE)
                                        .outputMaxSize(800, 800)
                                        .build(),
                                REQUEST_CODE_CROP_AVATAR
                        );
                    }
                }
                break;
            case REQUEST_CODE_CROP_AVATAR:
                if (resultCode == RESULT_OK) {
                    // The cropper's result is resolved to a Uri and then to a file path. A null
                    // path, a missing file or a non-file each show a toast and end the handling.
                    Uri output = ImageCropHelper.onActivityResult(resultCode, data);
                    if (output != null) {
                        String outputPath = MediaUtil.getPathFromUri(this, output);
                        if (outputPath == null) {
                            showShortToast("文件不存在");
                            return;
                        }
                        File file = new File(outputPath);
                        if (!file.exists()) {
                            showShortToast("文件不存在");
                            return;
                        }
                        if (!file.isFile()) {
                            showShortToast("不是文件");
                            return;
                        }
                        // The dialog opened here stays up through the upload and is closed by
                        // saveAvatar's callbacks, or by the upload error branch below.
                        LoadDialog.show(UserDetailActivity.this);
                        UploadFileUtil.uploadAvatar(file.getAbsolutePath())
                                .map(uploadResponse -> {
                                    // A null upload response becomes a network-error exception,
                                    // and an unsuccessful one becomes an ApiAccessException
                                    // carrying the server's code and message.
                                    if (uploadResponse == null) {
                                        throw new Exception(getString(R.string.common_str_network_error));
                                    }
                                    if (!uploadResponse.isSuccessful()) {
                                        throw new ApiAccessException(uploadResponse.code, uploadResponse.msg);
                                    }
                                    // A missing path is replaced by "", so an empty avatar value
                                    // is submitted rather than null.
                                    final String path = uploadResponse.getPath();
                                    return path != null ? path : "";
                                })
                                .compose(RxUtil.compose(UserDetailActivity.this))
                                .subscribe(imagePath -> {
                                    saveAvatar(output, imagePath);
                                }, throwable -> {
                                    LoadDialog.dismiss();
                                    Timber.tag(TAG).e(throwable);
                                    showShortToast(throwable.getMessage());
                                });
                    }
                }
                break;
            case REQUEST_CODE_NICKNAME:
                // The child screen returns the edited text under "content"; a cancelled result or
                // missing intent leaves everything unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    String nick = data.getStringExtra("content");
                    Map<String, String> fields = new HashMap<>();
                    fields.put("nickname", nick);
                    LoadDialog.show(UserDetailActivity.this);
                    submitUserUpdate(fields, response -> {
                        LoadDialog.dismiss();
                        // The cached userInfo is updated too, so reopening the editor starts from
                        // the new nickname.
                        infoChanged = true;
                        setTextOrDefault(nickText, nick);
                        userInfo.nickname = nick;
                        showShortToast("修改昵称成功");
                    },throwable -> {
                        Timber.tag(TAG).e(throwable);
                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    });
                }
                break;
            case REQUEST_CODE_SIGNATURE:
                if (resultCode == RESULT_OK && data != null) {
                    String signature = data.getStringExtra("content");
                    Map<String, String> fields = new HashMap<>();
                    fields.put("signature", signature);
                    LoadDialog.show(UserDetailActivity.this);
                    submitUserUpdate(fields, response -> {
                        LoadDialog.dismiss();
                        infoChanged = true;
                        setTextOrDefault(signatureText, signature);
                        userInfo.signature = signature;
                        showShortToast("修改个性签名成功");
                    },throwable -> {
                        Timber.tag(TAG).e(throwable);
                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * The index is not used; only the label decides the code. "男" sends "1", and every other label
     * sends "2".
     */
    @Override
    public void onGenderSelected(int index, String gender) {
        String newGender;
        if (gender.equals("男")) {
            newGender = "1";
        } else {
            newGender = "2";
        }
        // Only the gender field is sent; the label and the cached userInfo change only after the
        // server accepts it.
        Map<String, String> data = new HashMap<>(1);
        data.put("gender", newGender);
        LoadDialog.show(UserDetailActivity.this);

        submitUserUpdate(data,
                (response) -> {
                    LoadDialog.dismiss();
                    genderText.setText(gender);
                    // Unlike the nickname and signature handlers, this one checks userInfo,
                    // because the gender dialog can open before the profile has loaded.
                    if (userInfo != null) {
                        userInfo.gender = newGender;
                    }
                    infoChanged = true;
                    showShortToast("修改性别成功");
                },
                (throwable) -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Expects the loading dialog to be open already from the upload step, so it only closes it. On
     * success it shows the local cropped image rather than the uploaded path.
     */
    public void saveAvatar(final Uri imageUri, String imagePath) {
        Map<String, String> data = new HashMap<>(1);
        data.put("avatar", imagePath);

        submitUserUpdate(data,
                (response) -> {
                    LoadDialog.dismiss();
                    infoChanged = true;
                    // Loads from the local Uri with circle options, matching the circular crop
                    // requested earlier.
                    ImageLoader.loadImage(avatarImage, imageUri, GlideImageConfigHolder.getCircleRequestOptions());
                    showShortToast("修改头像成功");
                },
                (throwable) -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Sends the given fields to the modify endpoint with the current token. handleBaseResponse is
     * applied to each response, and anything it throws goes to failConsumer together with request
     * errors.
     */
    @SuppressLint("CheckResult")
    private void submitUserUpdate(final Map<String, String> data,
                                  final Consumer<BaseResponse> successConsumer, final Consumer<Throwable> failConsumer) {

        // The token is read on each call, so updates always use the current token.
        final String token = GlobalTokenHolder.getToken();
        RetrofitManager
                .getInstance()
                .get(UserApi.class)
                .modifyUserFields(token, data)
                .compose(RxUtil.compose(UserDetailActivity.this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(successConsumer, failConsumer);
    }

    /**
     * Supplies the layout for this screen.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user_detail;
    }

    /**
     * Opens a single-image selector with a camera option; the chosen image returns to
     * onActivityResult as REQUEST_CODE_PICK_IMAGE.
     */
    @Override
    public void onGranted(List<String> perms) {
        MultiImageSelector.create()
                .showCamera(true)
                .single()
                .count(1)
                .start(this, REQUEST_CODE_PICK_IMAGE);
    }


    @Override
    public void finish() {
        // Posted as sticky so a subscriber that registers after this screen closes still receives
        // it; nothing is posted if no edit succeeded.
        if (infoChanged) {
            EventBus.getDefault().postSticky(new UserInfoChangedEvent());
        }
        super.finish();
    }
}
