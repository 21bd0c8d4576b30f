/*
 * Compose screen for publishing a dynamic: text content, optional images and an optional topic.
 * onCreate checks the launch extras against the dynamic type and role. The screen then keeps a
 * live character count, manages up to 9 images through MultiImageSelectorView and an external
 * selector opened after permissions are granted, and lets the user pick a topic unless one was
 * preset. On publish with images, each image is compressed on an io thread and uploaded in
 * parallel, and paths are collected by index. Only when every upload succeeds does sendDynamic
 * post the dynamic; without images it posts directly. On success it posts a sticky
 * DynamicCreatedEvent and finishes.
 */
package com.dortaria.backhome.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.ImagePagerActivity;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.api.result.UploadResponse;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.PublishDynamicResponse;
import com.dortaria.backhome.community.api.result.TopicBean;
import com.dortaria.backhome.community.config.DynamicParamConfig;
import com.dortaria.backhome.community.event.DynamicCreatedEvent;
import com.dortaria.backhome.community.widget.MultiImageSelectorView;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class PublishDynamicActivity extends BaseAppActivity implements TextWatcher, MultiImageSelectorView.OnItemClickListener, PermissionUtil.OnPermissionResultListener {

    private static final String TAG = "PublishDynamicActivity";
    /**
     * onActivityResult uses these two codes to tell the image selector's result from the topic
     * picker's.
     */
    private static final int REQUEST_CODE_SELECT_IMAGE = 100, REQUEST_CODE_TOPIC = 99;
    private EditText contentEdit;
    private TextView topicNameView;
    private TextView inputCountView;
    private MultiImageSelectorView imageSelector;
    private Button publishButton;
    /**
     * Local paths of the chosen images. The list is mutated in place and shared with the selector
     * view, the image pager and the selector's preselection.
     */
    private final ArrayList<String> selectedImages = new ArrayList<>();
    private int dynamicType;
    //角色
    private String role;
    //主题
    private TopicBean topic;
    private View topicLayout;
    //baby id
    private String babyId;
    /**
     * Holds only the compression subscription, so onDestroy can cancel it. The upload and publish
     * calls are tied to the activity through RxUtil.compose instead.
     */
    private Disposable disposable;
    /*小区 id*/
    private String communityId;

    /**
     * Rules checked in onCreate: a school type needs role ROLE_PARENT or ROLE_TEACHER, a parent
     * role needs a non-empty babyId, and a household type needs a non-empty communityId.
     */
    public static void start(Context context, int dynamicType, @DynamicParamConfig.RoleType String role, String babyId, String communityId) {
        Intent intent = new Intent(context, PublishDynamicActivity.class);
        intent.putExtra("dynamic_type", dynamicType);
        intent.putExtra("role", role);
        intent.putExtra("baby_id", babyId);
        intent.putExtra("community_id", communityId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The -1 default makes a missing extra fail the type check.
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != DynamicParamConfig.TYPE_HOUSEHOLD && dynamicType != DynamicParamConfig.TYPE_SCHOOL) {
            throw new IllegalArgumentException("dynamicType must be TYPE_HOUSEHOLD or TYPE_SCHOOL");
        }
        role = getIntent().getStringExtra("role");
        // Role is checked only for school dynamics; for household any role, including null,
        // passes.
        if (dynamicType == DynamicParamConfig.TYPE_SCHOOL) {
            if (!TextUtils.equals(role, DynamicParamConfig.ROLE_PARENT) && !TextUtils.equals(role, DynamicParamConfig.ROLE_TEACHER)) {
                throw new IllegalArgumentException("role must be ROLE_PARENT or ROLE_TEACHER");
            }
        }
        babyId = getIntent().getStringExtra("baby_id");
        // This applies to any dynamic type whenever the role is parent.
        if (TextUtils.equals(role, DynamicParamConfig.ROLE_PARENT) && TextUtils.isEmpty(babyId)) {
            throw new IllegalArgumentException("babyId cannot be null when role is ROLE_PARENT");
        }
        communityId = getIntent().getStringExtra("community_id");
        if (dynamicType == DynamicParamConfig.TYPE_HOUSEHOLD && TextUtils.isEmpty(communityId)) {
            throw new IllegalArgumentException("communityId cannot be null when dynamicType is TYPE_HOUSEHOLD");
        }
        // An optional preset topic; start() never adds this extra, so launches through it begin
        // with no topic.
        topic = getIntent().getParcelableExtra("topic");
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_publish_dynamic;
    }

    private void initViews() {
        if (dynamicType == DynamicParamConfig.TYPE_SCHOOL) {
            LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.footer_loading_more));
        } else {
            LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.community_main_publish));
        }
        topicLayout = findViewById(R.id.rl_choose_topic);
        contentEdit = (EditText) findViewById(R.id.et_input);
        topicNameView = (TextView) findViewById(R.id.tv_topic_name);
        if (topic != null) {
            topicNameView.setText(topic.name);
        }
        inputCountView = (TextView) findViewById(R.id.tv_input_count);
        imageSelector = (MultiImageSelectorView) findViewById(R.id.view_multi_image_selector);
        imageSelector.setShowAddImageOnMaximum(false);
        publishButton = (Button) findViewById(R.id.btn_publish);

        // Seeds the counter before the TextWatcher is attached in bindListeners.
        inputCountView.setText(String.valueOf(contentEdit.getText().length()));
    }

    private void bindListeners() {
        // A preset topic stays fixed: the picker row becomes clickable only when no topic was
        // passed in.
        if (topic == null) {
            topicLayout.setOnClickListener(this);
        }
        publishButton.setOnClickListener(this);
        contentEdit.addTextChangedListener(this);
        imageSelector.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_publish:
                submitDynamic();
                break;
            case R.id.rl_choose_topic:
                ChooseTopicActivity.start(this, dynamicType, REQUEST_CODE_TOPIC);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void submitDynamic() {
        final String content = contentEdit.getText().toString();
        // Empty text blocks publishing even when images are selected.
        if (TextUtils.isEmpty(content)) {
            showShortToast("请输入内容");
            contentEdit.requestFocus();
            return;
        }
        if (!selectedImages.isEmpty()) {
            LoadDialog.show(this);
            // Compression runs on the io scheduler, and the result is delivered on the main
            // thread.
            disposable = Observable.create(new ObservableOnSubscribe<List<File>>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<List<File>> emitter) throws IOException {
                    List<File> fileList = new ArrayList<>(selectedImages.size());
                    int size = selectedImages.size();
                    int i = 0;
                    // The loop stops at the first failed compression, leaving i at the failing
                    // index for the error message. For example, with 3 images and the second
                    // returning null, i is 1, fileList holds 1 file against 3 selected, and the
                    // error names selectedImages.get(1).
                    for (i = 0; i < size; i++) {
                        File file = UploadFileUtil.compressImage(selectedImages.get(i), 100);
                        if (file == null || !file.exists()) {
                            break;
                        }
                        fileList.add(file);
                    }
                    if (fileList.size() == selectedImages.size()) {
                        emitter.onNext(fileList);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new IOException(selectedImages.get(i) + "压缩不成功"));
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<File>>() {
                @Override
                public void accept(@NonNull List<File> fileList) {
                    // Reset on each attempt so paths from an earlier attempt cannot mix into this
                    // batch.
                    if (uploadedPaths == null) {
                        uploadedPaths = new SparseArray<>();
                    } else {
                        uploadedPaths.clear();
                    }
                    int size = fileList.size();
                    // One slot per image index, filled as responses arrive in any order. The batch
                    // is complete when the slot count equals the file count: for 3 images answered
                    // in the order 2, 0, 1, the third put makes size 3 and the completion branch
                    // runs.
                    final SparseBooleanArray booleanArray = new SparseBooleanArray(size);
                    for (int i = 0; i < size; i++) {
                        final int index = i;
                        UploadFileUtil.uploadImage(fileList.get(i).getAbsolutePath()).compose(RxUtil.<UploadResponse>compose(PublishDynamicActivity.this)).subscribe(new Consumer<UploadResponse>() {
                            @Override
                            public void accept(@NonNull UploadResponse response) {
                                if (response != null) {
                                    if (response.isSuccessful()) {
                                        booleanArray.put(index, true);
                                        uploadedPaths.put(index, response.getPath());
                                    } else {
                                        booleanArray.put(index, false);
                                    }
                                    if (booleanArray.size() == size) {
                                        if (!allUploaded(booleanArray)) {
                                            LoadDialog.dismiss();
                                            showShortToast("上传失败");
                                            uploadedPaths.clear();
                                        } else {
                                            // SparseArray keeps its keys sorted ascending, so
                                            // valueAt follows image index order and the server
                                            // paths keep the selection order.
                                            List<String> list = new ArrayList<>(selectedImages.size());
                                            int count = selectedImages.size();
                                            for (int i = 0; i < count; i++) {
                                                list.add(uploadedPaths.valueAt(i));
                                            }
                                            // The topic id is sent as a string, or null when no
                                            // topic is chosen, which makes sendDynamic leave it
                                            // out.
                                            sendDynamic(topic != null ? String.valueOf(topic.topic_id) : null, content, list);
                                        }
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) {
                                Timber.tag(TAG).e(throwable);
                                booleanArray.put(index, false);
                                // A failed request also fills its slot: the last answer ends the batch.
                                if (booleanArray.size() == size) {
                                    LoadDialog.dismiss();
                                    showShortToast("上传失败");
                                    uploadedPaths.clear();
                                }
                            }
                        });
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) {
                    // A compression error only logs and closes the dialog, so the user can tap
                    // publish again.
                    Timber.tag(TAG).e(throwable, "accept: ");
                    LoadDialog.dismiss();
                }
            });
        } else {
            // Without images there is nothing to compress or upload, and the null list leaves out
            // the image key.
            sendDynamic(topic != null ? String.valueOf(topic.topic_id) : null, content, null);
        }
    }

    /**
     * Server paths keyed by image index, filled by successful uploads. It is cleared after a
     * failed batch and after either publish outcome.
     */
    private SparseArray<String> uploadedPaths;

    private void sendDynamic(String topicId, @NonNull String content, List<String> imageList) {
        // The baby id is sent only for the parent role.
        String actualBabyId = null;
        if (TextUtils.equals(role, DynamicParamConfig.ROLE_PARENT)) {
            actualBabyId = babyId;
        }
        // Optional keys are added only when their value is non-empty.
        Map<String, Object> params = new HashMap<>(7);
        if (!TextUtils.isEmpty(topicId)) {
            params.put("topicId", topicId);
        }
        params.put("content", content);
        if (imageList != null) {
            params.put("image", imageList);
        }
        // This local shadows the field. String.valueOf of an int is never empty, so "type" is
        // always sent.
        String dynamicType = String.valueOf(this.dynamicType);
        if (!TextUtils.isEmpty(dynamicType)) {
            params.put("type", dynamicType);
        }
        if (!TextUtils.isEmpty(role)) {
            params.put("role", role);
        }
        if (!TextUtils.isEmpty(actualBabyId)) {
            params.put("babyId", actualBabyId);
        }
        // The community id is sent only for household dynamics, compared through the type's string
        // form.
        if (TextUtils.equals(dynamicType, DynamicParamConfig.TYPE_HOUSEHOLD + "") && !TextUtils.isEmpty(communityId)) {
            params.put("communityId", communityId);
        }
        RetrofitManager.getInstance()
                .get(DynamicApi.class)
                .publishDynamic(params, GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<PublishDynamicResponse.DataBean>>compose(PublishDynamicActivity.this))
                .map(ResponseHandler::handleResponse)
                .subscribe(new Consumer<PublishDynamicResponse.DataBean>() {
                    @Override
                    public void accept(@NonNull PublishDynamicResponse.DataBean data) {
                        LoadDialog.dismiss();
                        showShortToast("发布成功");
                        // The event is posted as sticky so subscribers that register later still
                        // receive it. It carries the new id, the type and this class's simple name
                        // before the screen finishes.
                        if (uploadedPaths != null) {
                            uploadedPaths.clear();
                        }
                        if (data != null) {
                            EventBus.getDefault().postSticky(new DynamicCreatedEvent(String.valueOf(data.id), PublishDynamicActivity.this.dynamicType, PublishDynamicActivity.class.getSimpleName()));
                        }
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) {
                        // After a failure the message is shown; the next publish compresses and
                        // uploads every image again.
                        if (uploadedPaths != null) {
                            uploadedPaths.clear();
                        }
                        Timber.tag(TAG).e(throwable);
                        LoadDialog.dismiss();
                        showShortToast(throwable.getMessage());
                    }
                });
    }

    /**
     * 是否都已经上传成功
     *
     * @param booleanArray 每张图片的上传结果
     * @return true所有的图片都上传成功
     */
    private boolean allUploaded(SparseBooleanArray booleanArray) {
        // An empty array returns true; here it is only called once the slot count equals the file
        // count, which is at least 1.
        int count = booleanArray.size();
        for (int i = 0; i < count; i++) {
            if (!booleanArray.valueAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Updates the counter to the current text length after every edit.
        inputCountView.setText(String.valueOf(editable.length()));
    }

    @Override
    public void onImageClick(View view, int position) {
        // A 40dp square size is passed to the image pager for the selected images.
        int size = DensityUtil.dp2px(this, 40);
        ImagePagerActivity.ImageSize imageSize = new ImagePagerActivity.ImageSize(size, size);
        ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder().setContext(this).setImageUrls(selectedImages).setPosition(position).setImageSize(imageSize).setShowSaveButton(true).setSupportLongClick(false));
    }

    @Override
    public void onDeleteClick(View view, int position) {
        // Out-of-range positions are ignored; after a removal the view is refreshed from the
        // shared list.
        if (position >= 0 && position < selectedImages.size()) {
            selectedImages.remove(position);
            imageSelector.setList(selectedImages);
        }
    }

    @Override
    public void onAdd(View view) {
        // Storage and camera permissions are requested; the selector opens only from onGranted.
        PermissionUtil.requestPermissions(this, this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"});
    }

    @Override
    public void onLimitReached() {
        // Matches the count(9) limit given to the selector in onGranted.
        ToastUtil.show(this, "最多只能选择9张图片");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The selector starts preselected with the current list, so a non-empty result
                // replaces the whole selection. A null or empty result keeps the previous images,
                // and the view is refreshed either way.
                List<String> imageList = data.getStringArrayListExtra("select_result");
                if (imageList != null && !imageList.isEmpty()) {
                    selectedImages.clear();
                    selectedImages.addAll(imageList);
                }
                imageSelector.setList(selectedImages);
            }
        } else if (requestCode == REQUEST_CODE_TOPIC) {
            if (resultCode == RESULT_OK) {
                // The returned topic is stored as received; the label changes only for a non-null
                // topic.
                topic = data.getParcelableExtra("extra_topic");
                if (topic != null) {
                    topicNameView.setText(topic.name);
                }
            }
        }
    }

    @Override
    public void onGranted(List<String> grantedPermissionList) {
        // Opens the multi-select picker with a camera entry, a maximum of 9 and the current
        // selection preselected.
        MultiImageSelector.create().showCamera(true).count(9).multi().origin(selectedImages).start(this, REQUEST_CODE_SELECT_IMAGE);
    }

    @Override
    protected void onDestroy() {
        // Disposing a compression still in progress stops its main-thread callback from running
        // against the destroyed activity.
        super.onDestroy();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
