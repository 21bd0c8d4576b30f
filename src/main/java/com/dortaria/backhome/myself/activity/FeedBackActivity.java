/*
 * Collects a feedback submission: a type chosen by radio button, required text and up to four
 * images. Images are picked through a permission request, MultiImageSelector and onActivityResult,
 * and are held as local paths in selectedImages. Commit checks the type and text, then
 * uploadImagesAndSubmit compresses every image and starts one upload per file. Once every upload
 * has reported success, it posts the type, text and returned image paths in selection order
 * through submitFeedback. The loading dialog covers the whole chain, and uploadedPaths is cleared
 * after each submit attempt so a retry uploads again.
 */
package com.dortaria.backhome.myself.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.ImagePagerActivity;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.api.result.UploadResponse;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.widget.MultiImageSelectorView;
import com.dortaria.backhome.myself.api.UserApi;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.DensityUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import timber.log.Timber;

/**
 * @desc 意见反馈页面
 */
public class FeedBackActivity extends BaseAppActivity implements TextWatcher, RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener,
        MultiImageSelectorView.OnItemClickListener, PermissionUtil.OnPermissionResultListener {
    private static final String TAG = "FeedBackActivity";
    /**
     * 请求选择图片的requestCode
     */
    private static final int REQUEST_CODE_IMAGES = 100;

    private RadioGroup typeRadioGroup;
    private RadioButton radioButtonFirst;
    private RadioButton radioButtonSecond;
    private TextView contentTitle;
    private EditText contentEdit;
    private TextView wordCountText;
    private MultiImageSelectorView imageSelector;
    private Button commitButton;
    /**
     * Returned path for each upload, keyed by the image's index in the selection, because upload
     * responses can arrive in any order.
     */
    private SparseArray<String> uploadedPaths;
    /**
     * Local paths of the chosen images; the same list feeds the thumbnail view, the image pager
     * and the picker's preselection.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feed_back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.setting_feedback));

        typeRadioGroup = findViewById(R.id.radio_group);
        radioButtonFirst = findViewById(R.id.radio_btn_1);
        radioButtonSecond = findViewById(R.id.radio_btn_2);
        contentTitle = findViewById(R.id.tv_content_title);
        contentEdit = findViewById(R.id.et_content);
        wordCountText = findViewById(R.id.tv_word_num);
        // Counter starts from the field's current length, normally 0.
        wordCountText.setText(getString(R.string.feedback_proposal_content_length, contentEdit.getText().toString().length()));
        imageSelector = findViewById(R.id.view_multi_image_selector);
        imageSelector.setShowAddImageOnMaximum(false);
        commitButton=findViewById(R.id.btn_commit);
    }

    private void bindListeners() {
        contentEdit.setOnEditorActionListener(this);
        contentEdit.addTextChangedListener(this);
        imageSelector.setOnItemClickListener(this);
        typeRadioGroup.setOnCheckedChangeListener(this);
        commitButton.setOnClickListener(this);
    }

    @SuppressLint("CheckResult")
    private void uploadImagesAndSubmit(int type, String content) {
        // Shown here and dismissed by submitFeedback's callbacks or by the failure branches below.
        LoadDialog.show(this);

        // images is the selectedImages list itself, not a copy; the lambdas below read it after
        // this method returns.
        List<String> images = selectedImages;
        if (images == null || images.isEmpty()) {
            submitFeedback(type, content, null);
            return;
        }

        // Compresses each image with UploadFileUtil.compressImage(path, 100); the first image with
        // no resulting file stops the loop. With 3 images where the second fails, lastIndex is 1,
        // files holds 1 entry, and an IOException naming the second path is emitted instead of the
        // list.
        Observable.create((ObservableOnSubscribe<List<File>>) emitter -> {
            List<File> files = new ArrayList<>(images.size());
            int lastIndex = -1;
            for (int i = 0, imageCount = images.size(); i < imageCount; i++) {
                File file = UploadFileUtil.compressImage(images.get(i), 100);
                if (file== null || !file.exists()) {
                    lastIndex = i;
                    break;
                }
                files.add(file);
            }
            if (files.size() == images.size()) {
                emitter.onNext(files);
                emitter.onComplete();
            } else {
                emitter.onError(new IOException(images.get(lastIndex) + "压缩不成功"));
            }
        }).compose(RxUtil.compose(this)).subscribe((Consumer<List<File>>) images1 -> {
            if (uploadedPaths == null) {
                // The array is created once and cleared on later attempts, so a retry does not
                // carry over paths from a previous one.
                uploadedPaths = new SparseArray<>(images.size());
            } else {
                uploadedPaths.clear();
            }
            int imageCount = images1.size();
            // Gains one entry per finished upload; when its size equals imageCount, every upload
            // has answered.
            SparseBooleanArray statusArray = new SparseBooleanArray(imageCount);
            for (int i = 0; i < imageCount; i++) {
                final int index = i;
                String filePath = images1.get(i).getAbsolutePath();
                // Each file gets its own upload subscription, started inside this loop; index is
                // captured so each response is filed under its own image.
                UploadFileUtil.uploadImage(filePath).compose(RxUtil.compose(this)).subscribe((Consumer<UploadResponse>) response -> {
                    if (response != null) {
                        if (response.code == 0) {
                            statusArray.put(index, true);
                            uploadedPaths.put(index, response.getPath());
                        } else {
                            statusArray.put(index, false);
                        }

                        // The decision waits for the last answer: with 3 images, nothing happens
                        // until the third response, then any false entry gives the failure toast
                        // and all true entries submit.
                        if (statusArray.size() == imageCount) {
                            if (!allUploaded(statusArray)) {
                                LoadDialog.dismiss();
                                showShortToast("上传失败");
                                uploadedPaths.clear();
                            } else {
                                // SparseArray.valueAt walks keys in ascending order, so URLs are
                                // listed in selection order (image 0, 1, 2) whatever order the
                                // uploads finished in.
                                List<String> imageUrls = new ArrayList<>(images.size());
                                int size = images.size();
                                for (int i1 = 0; i1 < size; i1++) {
                                    imageUrls.add(uploadedPaths.valueAt(i1));
                                }
                                submitFeedback(type, content, imageUrls);
                            }
                        }
                    }
                }, error -> {
                    // A transport error marks that index failed and closes the dialog.
                    Timber.tag(TAG).e(error);
                    statusArray.put(index, false);
                    LoadDialog.dismiss();
                });
            }
        }, error -> {
            Timber.tag(TAG).e(error);
            LoadDialog.dismiss();
        });
    }

    /**
     * 提交反馈的内容
     * @param type 类型
     * @param content 反馈的详细内容
     */
    @SuppressLint("CheckResult")
    private void submitFeedback(int type, String content, List<String> images) {
        // Room for the three fields the request may hold: type, content and, when present, images.
        Map<String, Object> data = new HashMap<>(3);
        data.put("type", type);
        data.put("content", content);
        // The images key is left out entirely when nothing was uploaded.
        if (images != null && !images.isEmpty()) {
            data.put("images", images);
        }
        RetrofitManager.getInstance().get(UserApi.class)
                .submitFeedback(GlobalTokenHolder.getToken(), data)
                .compose(RxUtil.compose(this))
                .subscribe((Consumer<BaseResponse>) response -> {
                    LoadDialog.dismiss();
                    if (response != null) {
                        showShortToast(response.msg);
                        // Code 0 closes the screen; any other code keeps it open with the server's
                        // message. Both paths clear the uploaded paths, so the next commit uploads
                        // the images again.
                        if (response.code == 0) {
                            if (uploadedPaths != null) {
                                uploadedPaths.clear();
                            }
                            finish();
                        } else if (uploadedPaths != null) {
                            uploadedPaths.clear();
                        }
                    }
                }, error -> {
                    LoadDialog.dismiss();
                    Timber.tag(TAG).e(error);
                    if (uploadedPaths != null) {
                        uploadedPaths.clear();
                    }
                    showShortToast(error.getMessage());
                });
    }

    /**
     * True only when every recorded status is true; it is called once the array holds one entry
     * per image.
     */
    private boolean allUploaded(SparseBooleanArray statusArray) {
        for (int i = 0, count = statusArray.size(); i < count; i++) {
            if (!statusArray.valueAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onImageClick(View v, int position) {
        // Pager images are sized at 40 dp square, converted to pixels for this screen.
        int size = DensityUtil.dp2px(this, 40.0F);
        ImagePagerActivity.ImageSize imageSize = new ImagePagerActivity.ImageSize(size, size);
        ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder()
                .setContext(this)
                .setImageUrls(selectedImages)
                .setPosition(position)
                .setImageSize(imageSize)
                .setShowSaveButton(false)
                .setSupportLongClick(false));

    }

    @Override
    public void onDeleteClick(View v, int position) {
        // Out-of-range positions are ignored; the view is refreshed from the shortened list.
        if (position >= 0 && position < selectedImages.size()) {
            selectedImages.remove(position);
            imageSelector.setList(selectedImages);
        }
    }

    @Override
    public void onAdd(View v) {
        // The picker is opened from onGranted.
        PermissionUtil.requestPermissions(this, this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA});
    }

    @Override
    public void onLimitReached() {
        showShortToast("最多只能选择4张图片");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick replaces the selection; a cancelled picker leaves the list as it
        // was. Since the picker gets the current list as its preselection, its result is the full
        // new selection.
        if (requestCode == REQUEST_CODE_IMAGES && resultCode == RESULT_OK) {
            selectedImages.clear();
            List<String> images = data.getStringArrayListExtra("select_result");
            if (images != null && !images.isEmpty()) {
                selectedImages.addAll(images);
            }
            imageSelector.setList(selectedImages);
        }
    }

    @Override
    public void onGranted(List<String> permissions) {
        MultiImageSelector.create()
                .showCamera(true)
                .count(4)
                .multi()
                .origin(selectedImages)
                .start(this, REQUEST_CODE_IMAGES);

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The content heading becomes the checked option's label plus "内容", and the checked option
        // is red while the other is gray.
        switch (checkedId) {
            case R.id.radio_btn_1:
                contentTitle.setText(TextUtils.concat(radioButtonFirst.getText().toString(),"内容"));
                radioButtonFirst.setTextColor(getResources().getColor(R.color.red));
                radioButtonSecond.setTextColor(getResources().getColor(R.color.gray));
                break;
            case R.id.radio_btn_2:
                contentTitle.setText(TextUtils.concat(radioButtonSecond.getText().toString(),"内容"));
                radioButtonFirst.setTextColor(getResources().getColor(R.color.gray));
                radioButtonSecond.setTextColor(getResources().getColor(R.color.red));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_commit) {
            // The first option sends type 1 and the second type 2; with neither checked, type
            // stays 0 and the warning is shown.
            int type = 0;
            if (radioButtonFirst.isChecked()) {
                type = 1;
            } else if (radioButtonSecond.isChecked()) {
                type = 2;
            }
            if (type != 1 && type != 2) {
                showShortToast(R.string.feedback_select_type_warning);
                return;
            }
            String content = contentEdit.getText().toString();
            if (TextUtils.isEmpty(content)) {
                showShortToast(R.string.feedback_input_content_warning);
                return;
            }
            uploadImagesAndSubmit(type, content);
        } else {
            // Any other view id goes to the base class handler.
            super.onClick(v);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        return (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The counter follows the current text length on every edit.
        int length = charSequence.toString().length();
        wordCountText.setText(getString(R.string.feedback_proposal_content_length, length));
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

}
