/*
 * Shows a class's join code as text and as a QR bitmap fetched from the teacher API for the class
 * id passed in the launching intent, and lets the user share, save or decode that bitmap. onCreate
 * checks the id, then loadClassAuthCode fills qrBitmap, which the share items in onClick,
 * onLongClick, onRecognize and onGranted all read. A long press opens a QRImageDialog and decodes
 * the bitmap in the background. The dialog's save action goes through a storage permission
 * request, and the grant callback writes the image to external storage. recognizedText caches the
 * decoded text so the recognize action can reuse it.
 */
package com.dortaria.backhome.teacher.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ClassAuthCodeResponse;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.ShareUtil;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.QRImageDialog;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ImageUtil;
import com.dortaria.lib.base.util.SDCardUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.List;


import timber.log.Timber;

public class ClassCodeActivity extends BaseAppActivity implements View.OnLongClickListener,
        PermissionUtil.OnPermissionResultListener, QRImageDialog.OnDialogClickListener {

    private static final String TAG = "ClassCodeActivity";
    /**
     * Required: read from the "class_id" extra that start() puts in, then sent with the token in
     * the auth-code request.
     */
    private String classId; // 班级id

    private TextView classCodeText; // 班级码
    private ImageView shareButton; // 分享按钮
    private ImageView qrCodeView; // 二维码

    private CommonPopupWindow sharePopupWindow; // 分享的窗口

    /**
     * Stays null until the auth-code request succeeds with data; the share, save and decode paths
     * all use it as it is.
     */
    private Bitmap qrBitmap; // 二维码图片
    private QRImageDialog qrImageDialog; // 长按弹窗
    /**
     * Set by the decode started in onLongClick; onRecognize shows it when it is non-empty instead
     * of decoding again.
     */
    private String recognizedText; // 识别的文字

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_class_code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The id is read and checked before super.onCreate runs, so a missing or empty extra ends
        // creation with an exception.
        classId = getIntent().getStringExtra("class_id");
        if (TextUtils.isEmpty(classId)) {
            throw new NullPointerException("classId cannot be null");
        }
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        loadClassAuthCode();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_class_code));
        shareButton = findViewById(R.id.iv_share);
        shareButton.setImageResource(R.mipmap.gengduo);
        // Hidden at start; a click on it still goes through onClick to the share popup.
        shareButton.setVisibility(View.GONE);
        classCodeText = findViewById(R.id.tv_class_code);
        qrCodeView = findViewById(R.id.iv_qr_code);
    }

    private void bindListeners() {
        // The activity itself is the click listener; ids the switch in onClick does not handle are
        // passed on to BaseAppActivity's onClick.
        shareButton.setOnClickListener(this);
        qrCodeView.setOnLongClickListener(this);
    }

    private void loadClassAuthCode() {
        // The loading dialog is dismissed on both the success and error paths.
        // ResponseHandler.handleResponse unwraps the response to its data, and when that data is
        // null nothing is drawn.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getClassAuthCode(classId, GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<ClassAuthCodeResponse.DataBean>>compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe((data) -> {
                    LoadDialog.dismiss();
                    if (data != null) {
                        // The QR code is drawn square, with the 195 dp side converted to pixels
                        // for this screen.
                        int size = DensityUtil.dp2px(this, 195);
                        qrBitmap = ImageUtil.createQRCodeBitmap(data.auth_code, size, size);
                        qrCodeView.setImageBitmap(qrBitmap);
                        classCodeText.setText(data.auth_code);
                    }
                }, (throwable -> {
                    // Failures are logged and the throwable's message is toasted; the QR view and
                    // code text keep whatever they showed before.
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                // The helper gets the existing popup, which is null on the first tap, and this
                // activity as listener so its item taps come back into this switch; the returned
                // window is kept for the dismiss calls below.
                sharePopupWindow = com.dortaria.backhome.community.util.ShareUtil.createSharePopup(this, sharePopupWindow, this);
                break;
            case R.id.tv_share_to_wechat:
                // Each share case sends qrBitmap to one platform and then closes the popup; these
                // cases depend on sharePopupWindow having been set by the iv_share case.
                ShareUtil.sharePictureBitmap(this, SHARE_MEDIA.WEIXIN, qrBitmap);
                sharePopupWindow.dismiss();
                break;
            case R.id.tv_share_to_moments:
                ShareUtil.sharePictureBitmap(this, SHARE_MEDIA.WEIXIN_CIRCLE, qrBitmap);
                sharePopupWindow.dismiss();
                break;
            case R.id.tv_share_to_qq:
                ShareUtil.sharePictureBitmap(this, SHARE_MEDIA.QQ, qrBitmap);
                sharePopupWindow.dismiss();
                break;
            case R.id.tv_share_to_weibo:
                ShareUtil.sharePictureBitmap(this, SHARE_MEDIA.SINA, qrBitmap);
                sharePopupWindow.dismiss();
                break;
            case R.id.btn_share_cancel:
                sharePopupWindow.dismiss();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the Umeng share SDK so share callbacks that return through
        // an activity result reach it.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onLongClick(View v) {
        // Decoding starts before the dialog is shown, and when it finishes the recognize option is
        // shown or hidden only if the dialog is still open. The dialog is created once and reused
        // on later long presses, and returning true consumes the long press.
        ImageUtil.parseQRCode(qrBitmap)
                .compose(RxUtil.compose(this))
                .subscribe(result -> {
                    recognizedText = result;
                    if (qrImageDialog != null && qrImageDialog.isShowing()) {
                        qrImageDialog.setRecognizeVisible(true);
                    }
                }, throwable -> {
                    if (qrImageDialog != null && qrImageDialog.isShowing()) {
                        qrImageDialog.setRecognizeVisible(false);
                    }
                });
        if (qrImageDialog == null) {
            qrImageDialog = new QRImageDialog(this, this);
        }
        qrImageDialog.show();
        return true;
    }

    @Override
    public void onSave() {
        // If external storage is present, the write permission is requested and the save itself
        // happens in onGranted; otherwise a toast says the image cannot be saved.
        if (SDCardUtil.isSDCardAvailable()) {
            PermissionUtil.requestPermissions(this, this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            showShortToast("没有外置存储器，无法保存图片");
        }
    }

    @Override
    public void onRecognize() {
        if (!TextUtils.isEmpty(recognizedText)) {
            showShortToast(recognizedText);
        } else {
            // With no cached result, the bitmap is decoded again and the result or the error
            // message is toasted, without updating recognizedText.
            ImageUtil.parseQRCode(qrBitmap)
                    .compose(RxUtil.compose(this))
                    .subscribe(result -> showShortToast(result),
                            throwable -> showShortToast(throwable.getMessage()));
        }
    }

    @Override
    public void onGranted(List<String> perms) {
        // Each save gets a name built from the current time in milliseconds in a School folder at
        // the external storage root, so saves made at different moments get different names.
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/School" + File.separatorChar + "img_" + System.currentTimeMillis() + ".jpg";
        LoadDialog.show(this);
        ImageUtil.saveBitmap(qrBitmap, filename)
                .compose(RxUtil.compose(this))
                .subscribe(file -> {
                    LoadDialog.dismiss();
                    // 刷新图库
                    Intent intent = new Intent();
                    // The media-scanner broadcast makes the saved file show up in the gallery; the
                    // toast then names the folder it went to.
                    intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    sendBroadcast(intent);
                    showShortToast("图片已保存至" + file.getParent() + "文件夹");
                }, throwable -> {
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                    Timber.tag(TAG).e(throwable);
                });
    }

    /**
     * Launch through here so the "class_id" extra that onCreate requires is set.
     */
    public static void start(Context context, @NonNull String classId) {
        Intent intent = new Intent(context, ClassCodeActivity.class);
        intent.putExtra("class_id", classId);
        context.startActivity(intent);
    }
}
