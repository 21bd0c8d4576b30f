/*
 * Lets a teacher create or edit a class assignment, or publish a kindergarten post, and send it to
 * the server. Launch extras supply the class list, an optional preselected class, the kindergarten
 * flag and, in edit mode, an existing work that pre-fills the form. Class, completion time and
 * images are picked through two pickers and a permission-gated image selector, and all of them
 * write into shared fields such as classId, subject, completedCalendar and imagePaths. Submitting
 * validates the form, then compresses and uploads every image. Once each upload has answered, it
 * posts the assignment with the remote image paths in their original order and returns the class
 * id as the result.
 */
package com.dortaria.backhome.teacher.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.dortaria.backhome.community.widget.MultiImageSelectorView;
import com.dortaria.backhome.parent.api.result.BabyWorkListResponse;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ClassListResponse;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ToastUtil;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import timber.log.Timber;

/**
 * Handles its own callbacks: image grid clicks, permission results, class picker selection and
 * time picker selection, with view clicks sent through onClick.
 */
public class AssignmentActivity extends BaseAppActivity implements MultiImageSelectorView.OnItemClickListener,
        PermissionUtil.OnPermissionResultListener,
        OptionsPickerView.OnOptionsSelectListener, TimePickerView.OnTimeSelectListener {
    private static final String TAG = "AssignmentActivity";

    /**
     * Request code for the multi-image selector started in onGranted, and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_IMAGE_SELECT = 100;

    private TextView subjectView;
    private View classSelectorLayout;
    private TextView classNameView;
    private View timeSelectorLayout;
    private TextView timeView;
    private EditText contentInput;
    private TextView inputCountView;
    private MultiImageSelectorView imageSelector;
    private Button okButton;
    private TimePickerView timePicker;
    private OptionsPickerView<ClassListResponse.DataBean> classPicker;

    /**
     * Remote paths returned by uploads, keyed by the image's index in imagePaths. Created lazily
     * on the first upload and cleared after every outcome, so a retry starts empty.
     */
    private SparseArray<String> uploadedImagePaths;
    /**
     * Chosen completion time. It starts at the moment the activity is created and feeds both the
     * time picker's initial date and the time label.
     */
    private Calendar completedCalendar = Calendar.getInstance();
    /**
     * Paths of the images in the grid, in display order. In edit mode it starts with the work's
     * existing images; picks, deletions and selector results change it afterwards.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private String subject;
    /**
     * When true, the screen publishes a kindergarten post: subject and time rows are hidden, those
     * checks are skipped, and those parameters are left out of the request.
     */
    private boolean kindergarten;
    private boolean editMode;
    /**
     * Selected class id as a string; null or empty means no class is selected, which blocks
     * submit.
     */
    private String classId;
    private final List<ClassListResponse.DataBean> classList = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_assignment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so that kindergarten and editMode are already set
        // when initViews runs. A missing class list throws at once instead of leaving an empty
        // form.
        ArrayList<ClassListResponse.DataBean> classList = (ArrayList<ClassListResponse.DataBean>) getIntent()
                .getSerializableExtra(EXTRA_CLASS_LIST);
        if (classList == null) {
            throw new NullPointerException("classList cannot not be null");
        }
        this.classList.addAll(classList);
        classId = getIntent().getStringExtra(EXTRA_SELECTED_CLASS_ID);
        kindergarten = getIntent().getBooleanExtra(EXTRA_KINDERGARTEN, false);
        BabyWorkListResponse.DataBean data = getIntent().getParcelableExtra(EXTRA_DATA);
        // Any parcelable work extra switches the screen into edit mode; start passes null for a
        // new assignment.
        editMode = data != null;
        super.onCreate(savedInstanceState);

        initViews();
        setListeners();
        refreshSelectedClass();
        // fillFromWork runs after refreshSelectedClass so that the work's own class, subject and
        // time overwrite the defaults chosen from the list.
        if (editMode) {
            fillFromWork(data);
        }
    }

    private void initViews() {
        if (kindergarten) {
            LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_school_dynamic_publish));
        } else {
            LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_school_work_Assignment));
        }

        subjectView = (TextView) findViewById(R.id.tv_subject);
        classSelectorLayout = findViewById(R.id.rl_class_selector);
        classNameView = (TextView) findViewById(R.id.tv_class);
        timeSelectorLayout = findViewById(R.id.rl_time_selector);
        timeView = (TextView) findViewById(R.id.tv_time);
        View subjectLayout = findViewById(R.id.rl_subject);
        if (kindergarten) {
            subjectLayout.setVisibility(View.GONE);
            timeSelectorLayout.setVisibility(View.GONE);
        } else {
            subjectLayout.setVisibility(View.VISIBLE);
            timeSelectorLayout.setVisibility(View.VISIBLE);
        }
        contentInput = (EditText) findViewById(R.id.et_input);
        inputCountView = (TextView) findViewById(R.id.tv_input_count);
        inputCountView.setText(String.valueOf(contentInput.getText().length()));
        imageSelector = (MultiImageSelectorView) findViewById(R.id.view_multi_image_selector);
        imageSelector.setShowAddImageOnMaximum(false);
        okButton = (Button) findViewById(R.id.btn_ok);
        // The time picker only allows dates from now up to three years ahead. setType enables
        // year, month, day, hour and minute but not seconds, which matches the "yyyy-MM-dd HH:mm"
        // label format.
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.YEAR, 3);
        timePicker = new TimePickerView.Builder(this, this)
                .setDate(completedCalendar)
                .setRangDate(Calendar.getInstance(), endCalendar)
                .setType(new boolean[]{true, true, true, true, true, false})
                .build();
        // Options are bound each time the class row is clicked, not here.
        classPicker = new OptionsPickerView.Builder(this, this)
                .build();
    }

    /**
     * Resolves classId against classList and mirrors the match into subject and the labels. With
     * an empty list nothing changes. An empty classId defaults to the first class. For ids 3 and 7
     * with classId "7", the second entry is chosen; with classId "9", all fields and labels are
     * cleared.
     */
    private void refreshSelectedClass() {
        if (!classList.isEmpty()) {
            if (TextUtils.isEmpty(classId)) {
                this.classId = String.valueOf(classList.get(0).class_id);
            }
            ClassListResponse.DataBean selectedClass = null;
            for (ClassListResponse.DataBean classInfo : classList) {
                if (TextUtils.equals(classId, String.valueOf(classInfo.class_id))) {
                    selectedClass = classInfo;
                    break;
                }
            }
            if (selectedClass != null) {
                subject = selectedClass.subject;
                classId = String.valueOf(selectedClass.class_id);
                classNameView.setText(selectedClass.class_name);
                subjectView.setText(selectedClass.subject_display);
                // The time label is filled from completedCalendar whenever a class matches, so a
                // fresh form shows the current time.
                timeView.setText(DateTimeConverter.getCustomString(completedCalendar.getTime(), "yyyy-MM-dd HH:mm"));
            } else {
                subject = null;
                classId = null;
                classNameView.setText("");
                subjectView.setText("");
                timeView.setText("");
            }
        }
    }

    /**
     * Pre-fills the form from an existing work. Images are copied into imagePaths so that delete,
     * preview and upload all act on them.
     */
    private void fillFromWork(BabyWorkListResponse.DataBean data) {
        classId = String.valueOf(data.class_id);
        refreshSelectedClass();
        if (!TextUtils.isEmpty(data.content)) {
            contentInput.setText(data.content);
            inputCountView.setText(String.valueOf(data.content.length()));
        }
        if (data.images != null) {
            imagePaths.clear();
            imagePaths.addAll(data.images);
            imageSelector.setList(data.images);
        }
        // The label here gets the work's raw subject value instead of the class's subject_display,
        // and the field is overwritten with it.
        if (!TextUtils.isEmpty(data.subject)) {
            subjectView.setText(data.subject);
            subject = data.subject;
        }
        // The label takes the raw string even if parsing fails; in that case completedCalendar
        // keeps its previous value, and submit sends the label text.
        if (!TextUtils.isEmpty(data.completed_time)) {
            timeView.setText(data.completed_time);
            Date completedDate = DateTimeConverter.convertToDate(data.completed_time, "yyyy-MM-dd HH:mm");
            if (completedDate != null) {
                completedCalendar.setTime(completedDate);
            }
        }
    }

    private void setListeners() {
        classSelectorLayout.setOnClickListener(this);
        timeSelectorLayout.setOnClickListener(this);

        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the character counter equal to the current content length after every
                // edit.
                inputCountView.setText(String.valueOf(s.length()));
            }
        });

        imageSelector.setOnItemClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onImageClick(View view, int position) {
        // The viewer gets a 40dp square size hint and opens on the clicked image within
        // imagePaths.
        int size = DensityUtil.dp2px(this, 40.0F);
        ImagePagerActivity.ImageSize imageSize = new ImagePagerActivity.ImageSize(size, size);
        ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder()
                .setContext(this)
                .setImageUrls(imagePaths)
                .setPosition(position)
                .setImageSize(imageSize)
                .setShowSaveButton(true)
                .setSupportLongClick(false));
    }

    @Override
    public void onDeleteClick(View view, int position) {
        // Bounds check so that a stale position from the grid cannot remove the wrong entry or
        // throw.
        if (position >= 0 && position < imagePaths.size()) {
            imagePaths.remove(position);
            imageSelector.setList(imagePaths);
        }
    }

    @Override
    public void onAdd(View view) {
        // Storage and camera are both requested; the selector only opens from onGranted.
        PermissionUtil.requestPermissions(this, this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"});
    }

    @Override
    public void onLimitReached() {
        ToastUtil.show(this, "最多只能选择4张图片");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_class_selector:
                classPicker.setPicker(classList);
                // Preselects the current class in the picker only when its id is found in the
                // list; otherwise the picker keeps its default position.
                if (ClassListResponse.indexOfClass(classList, classId) >= 0) {
                    classPicker.setSelectOptions(ClassListResponse.indexOfClass(classList, classId));
                }
                classPicker.show();
                break;
            case R.id.rl_time_selector:
                // Resets the picker to the stored time each time it opens.
                timePicker.setDate(completedCalendar);
                timePicker.show();
                break;
            case R.id.btn_ok:
                submit();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void submit() {
        // Checks run in order: class, subject and completion time (assignments only), then
        // content. The first failure shows a toast and stops.
        if (TextUtils.isEmpty(classId)) {
            showShortToast("请选择班级");
            return;
        }
        if (!kindergarten && TextUtils.isEmpty(subject)) {
            showShortToast("您所选择的班级没有对应的科目");
            return;
        }
        // The completion time is read from the label, not from completedCalendar, so a time
        // rejected in onTimeSelect is never submitted.
        final String completedTime = timeView.getText().toString();
        if (!kindergarten && TextUtils.isEmpty(completedTime)) {
            showShortToast("请选择完成时间");
            return;
        }
        final String content = contentInput.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showShortToast("请输入作业内容");
            contentInput.requestFocus();
            return;
        }
        LoadDialog.show(this);
        if (!imagePaths.isEmpty()) {
            // Compress all images, upload each one, and post once every upload has answered
            Observable.create((ObservableOnSubscribe<List<File>>) emitter -> {
                // Compresses the images in order. The first failure emits an IOException with that
                // path and stops the loop.
                List<File> images = new ArrayList<>(imagePaths.size());
                int count = imagePaths.size();
                for (int i = 0; i < count; i++) {
                    File image = UploadFileUtil.compressImage(imagePaths.get(i), 100);
                    if (image == null) {
                        emitter.onError(new IOException(imagePaths.get(i) + "压缩不成功"));
                        break;
                    } else {
                        images.add(image);
                    }
                }
                emitter.onNext(images);
                emitter.onComplete();
            }).compose(RxUtil.<List<File>>compose(this)).subscribe(filePaths -> {
                // One map is reused across submits and emptied before the new uploads.
                if (uploadedImagePaths == null) {
                    uploadedImagePaths = new SparseArray<>();
                } else {
                    uploadedImagePaths.clear();
                }
                final int count = filePaths.size();
                // Each upload records true or false at its own index. Once the array holds count
                // entries, every upload has answered, no matter which order they finished in.
                final SparseBooleanArray results = new SparseBooleanArray(count);
                for (int i = 0; i < count; i++) {
                    final int index = i;
                    UploadFileUtil.uploadImage(filePaths.get(i).getAbsolutePath())
                            .compose(RxUtil.<UploadResponse>compose(this))
                            .subscribe(response -> {
                                if (response != null) {
                                    if (response.code == 0) {
                                        results.put(index, true);
                                        uploadedImagePaths.put(index, response.getPath());
                                    } else {
                                        results.put(index, false);
                                    }
                                    // Example with three images: uploads 0 and 2 succeed and
                                    // upload 1 fails. After the third answer, allUploadsSucceeded
                                    // is false, so a failure toast is shown and nothing is posted.
                                    if (results.size() == count) {
                                        if (!allUploadsSucceeded(results)) {
                                            showShortToast("上传失败");
                                            LoadDialog.dismiss();
                                            uploadedImagePaths.clear();
                                        } else {
                                            // valueAt walks keys in ascending order, so the paths
                                            // follow the order of imagePaths even when uploads
                                            // finish out of order.
                                            List<String> paths = new ArrayList<>(imagePaths.size());
                                            for (int j = 0, size = imagePaths.size(); j < size; j++) {
                                                paths.add(uploadedImagePaths.valueAt(j));
                                            }
                                            postAssignment(subject, classId, completedTime, content, paths);
                                        }
                                    }
                                }
                            }, e -> {
                                // A failed upload counts as an answer, so the batch can still
                                // finish; since this one failed, no success check is needed.
                                Timber.tag(TAG).e(e);
                                results.put(index, false);
                                if (results.size() == count) {
                                    showShortToast("上传失败");
                                    LoadDialog.dismiss();
                                    uploadedImagePaths.clear();
                                }
                            });
                }
            }, e -> {
                // Compression or pipeline errors end the submit; the toast shows the exception
                // message.
                Timber.tag(TAG).e(e, "accept: ");
                LoadDialog.dismiss();
                showShortToast(e.getMessage());
            });
        } else {
            // With no images, the request is posted at once with a null images list.
            postAssignment(subject, classId, completedTime, content, null);
        }
    }

    @SuppressLint("CheckResult")
    private void postAssignment(String subject, String classId, String completedTime,
                                String content, List<String> imagePaths) {
        Map<String, Object> params = new HashMap<>();
        // classId and, outside kindergarten, subject must be numeric strings; Integer.parseInt
        // throws NumberFormatException otherwise.
        params.put("classId", Integer.parseInt(classId));
        params.put("content", content);
        params.put("images", imagePaths);
        if (!kindergarten) {
            params.put("subject", Integer.parseInt(subject));
            params.put("completedTime", completedTime);
        }
        RetrofitManager.getInstance().get(TeacherApi.class)
                .assignWork(GlobalTokenHolder.getToken(), params)
                .compose(RxUtil.<BaseResponse>compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    showShortToast(kindergarten ? "动态发布成功" : "布置作业成功");
                    if (uploadedImagePaths != null) {
                        uploadedImagePaths.clear();
                    }
                    // The posted class id is returned so that the caller can refresh that class.
                    Intent data = new Intent();
                    data.putExtra("class_id", this.classId);
                    setResult(RESULT_OK, data);
                    finish();
                }, e -> {
                    Timber.tag(TAG).e(e);
                    if (uploadedImagePaths != null) {
                        uploadedImagePaths.clear();
                    }
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }

    /**
     * True when every recorded result is true, including when none are recorded.
     */
    private boolean allUploadsSucceeded(SparseBooleanArray results) {
        for (int i = 0, count = results.size(); i < count; i++) {
            if (!results.valueAt(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onOptionsSelect(int options1, int option2, int options3, View v) {
        // options1 indexes classList directly, since the picker was bound to that same list. The
        // time label is not touched here.
        ClassListResponse.DataBean selectedClass = classList.get(options1);
        if (selectedClass != null) {
            classId = String.valueOf(selectedClass.class_id);
            subject = selectedClass.subject;
            classNameView.setText(selectedClass.class_name);
            subjectView.setText(selectedClass.subject_display);
        } else {
            classId = null;
            subject = null;
            classNameView.setText("");
            subjectView.setText("");
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        completedCalendar.setTime(date);
        // Seconds and milliseconds are zeroed to match the minute-precision label and picker.
        completedCalendar.set(Calendar.SECOND, 0);
        completedCalendar.set(Calendar.MILLISECOND, 0);
        // A past time is only reported; the label keeps its previous value, and the label is what
        // submit sends.
        if (completedCalendar.getTime().before(new Date())) {
            showShortToast("完成时间不能早于当前时间");
        } else {
            timeView.setText(DateTimeConverter.getCustomString(completedCalendar.getTime(), "yyyy-MM-dd HH:mm"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selector was started with the current list as its origin, so its result replaces
        // imagePaths as a whole instead of appending.
        if (requestCode == REQUEST_IMAGE_SELECT && resultCode == Activity.RESULT_OK) {
            imagePaths.clear();
            ArrayList<String> selectResult = data.getStringArrayListExtra("select_result");
            if (selectResult != null && !selectResult.isEmpty()) {
                imagePaths.addAll(selectResult);
            }
            imageSelector.setList(imagePaths);
        }
    }

    @Override
    public void onGranted(List<String> grantedPermissions) {
        // Opens the selector with the camera, multi-select, up to 8 images and the current images
        // preselected.
        MultiImageSelector.create()
                .showCamera(true)
                .count(8)
                .multi()
                .origin(imagePaths)
                .start(this, REQUEST_IMAGE_SELECT);
    }

    private static final String EXTRA_CLASS_LIST = "class_list";
    private static final String EXTRA_SELECTED_CLASS_ID = "selected_class_id";
    private static final String EXTRA_KINDERGARTEN = "kindergarten";
    private static final String EXTRA_DATA = "data";

    /**
     * Pass null data to create a new item, or a work to edit it. selectedId may be empty, which
     * selects the first class.
     */
    public static void start(Activity activity, List<ClassListResponse.DataBean> classList,
                             String selectedId, BabyWorkListResponse.DataBean data,
                             boolean kindergarten, int requestCode) {
        Intent intent = new Intent(activity, AssignmentActivity.class);
        // The list is copied into an ArrayList so it can go into the intent as a Serializable
        // extra.
        intent.putExtra(EXTRA_CLASS_LIST, new ArrayList<>(classList));
        intent.putExtra(EXTRA_SELECTED_CLASS_ID, selectedId);
        intent.putExtra(EXTRA_KINDERGARTEN, kindergarten);
        intent.putExtra(EXTRA_DATA, data);
        activity.startActivityForResult(intent, requestCode);
    }
}
