/*
 * Form for creating a new child profile: avatar, name, gender, birth date and the user's relation
 * to the child, sent in one addBaby request. Each field has its own input flow. The avatar goes
 * through the photo picker, a circular crop and an upload. The name uses a separate edit screen,
 * gender uses a dialog, and birth date and relation use pickers; the relation choices come from a
 * dictionary loaded on creation into relationMap. Name, gender and birth date are read back from
 * their TextViews at submit time, while avatarPath and relationKey hold the values the server
 * needs. On success a sticky BabyEvent is posted and the screen closes.
 */
package com.dortaria.backhome.parent.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.SetRemarkActivity;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.GlideImageConfigHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.api.DictionaryApi;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.event.BabyEvent;
import com.dortaria.backhome.util.DateTimeConverter;
import com.dortaria.backhome.util.DialogUtil;
import com.dortaria.backhome.util.DictionaryUtil;
import com.dortaria.backhome.util.ImageCropHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.PermissionUtil;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.util.MediaUtil;
import com.bigkoo.pickerview.OptionsPickerView;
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

public class AddNewBabyActivity extends BaseAppActivity implements
        DialogUtil.GenderDialogListener,
        PermissionUtil.OnPermissionResultListener,
        OptionsPickerView.OnOptionsSelectListener,
        TimePickerView.OnTimeSelectListener {
    private static final String TAG = "AddNewBabyActivity";

    /**
     * Request codes for the three screens started for a result; onActivityResult dispatches on
     * them.
     */
    private static final int REQUEST_CODE_PICK_PHOTO = 100;
    private static final int REQUEST_CODE_EDIT_NAME = 101;
    private static final int REQUEST_CODE_CROP_AVATAR = 102;

    private ImageView headImage;
    private View nameLayout;
    private TextView nameText;
    private View genderLayout;
    private TextView genderText;
    private View birthLayout;
    private TextView birthText;
    private View relationLayout;
    private TextView relationText;
    private Button submitButton;

    /**
     * Path returned by the avatar upload, not the local file. It is set only after a successful
     * upload, and submit requires it.
     */
    private String avatarPath;
    /**
     * Dictionary key of the chosen relation, which is sent to the server instead of the displayed
     * label.
     */
    private String relationKey;
    private TimePickerView birthPicker;
    private OptionsPickerView<String> relationPicker;
    /**
     * Maps each relation key to its label and is filled by loadRelationDictionary. Both the picker
     * list and the selection lookup build new ArrayLists from values(), so their index positions
     * agree as long as the map is not changed between opening the picker and choosing an option.
     */
    private final Map<String, String> relationMap = new HashMap<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_new_baby;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setListeners();
        loadRelationDictionary();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_add_new));
        headImage = (ImageView) findViewById(R.id.iv_head);
        nameLayout = findViewById(R.id.rl_name);
        nameText = (TextView) findViewById(R.id.tv_baby_name);
        genderLayout = findViewById(R.id.ll_baby_gender);
        genderText = (TextView) findViewById(R.id.tv_baby_gender);
        birthLayout = findViewById(R.id.ll_baby_born_date);
        birthText = (TextView) findViewById(R.id.tv_baby_born_date);
        relationLayout = findViewById(R.id.rl_relation);
        relationText = (TextView) findViewById(R.id.tv_baby_relation);
        submitButton = (Button) findViewById(R.id.btn_add);

        // Birth dates can be picked from the year 2000 through the current year, with only the
        // year, month and day columns shown.
        int yearIndex = Calendar.getInstance().get(Calendar.YEAR);
        birthPicker = new TimePickerView.Builder(
                this, this)
                .setRange(2000, yearIndex)
                .setType(new boolean[] {true, true, true, false, false, false})
                .build();
        relationPicker = new OptionsPickerView.Builder(this, this).build();
    }

    private void setListeners() {
        headImage.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        birthLayout.setOnClickListener(this);
        relationLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void loadRelationDictionary() {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(DictionaryApi.class)
                .getBabyRelationDictionary(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(result -> {
                    LoadDialog.dismiss();
                    if (result != null) {
                        // Clearing before putAll makes a reload replace entries rather than merge
                        // them. If the load fails the map stays empty, so the relation picker has
                        // no items and onOptionsSelect ignores selections.
                        relationMap.clear();
                        relationMap.putAll(result);
                    }
                }, throwable -> {
                    Timber.tag(TAG).e(throwable, "onError: ");
                    LoadDialog.dismiss();
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                submit();
                break;
            case R.id.iv_head:
                // Both permissions are requested because the selector opened in onGranted offers a
                // camera option.
                PermissionUtil.requestPermissions(this, this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                break;
            case R.id.rl_name:
                // The current name is passed in as the initial text; the edited value comes back
                // under the "content" extra with REQUEST_CODE_EDIT_NAME.
                SetRemarkActivity.start(this,
                        "设置" + getString(R.string.baby_name),
                        nameText.getText().toString(),
                        "请输入" + getString(R.string.baby_name),
                        null, null, REQUEST_CODE_EDIT_NAME);
                break;
            case R.id.ll_baby_gender:
                // origin becomes 1 when the label currently reads the female option and 0
                // otherwise, including when the label is empty. It is then handed to the gender
                // dialog.
                int origin = 0;
                if (TextUtils.equals("女", genderText.getText().toString())) {
                    origin = 1;
                }
                DialogUtil.showGenderDialog(this, origin, this);
                break;
            case R.id.ll_baby_born_date:
                // If the shown label converts to a Date, the picker opens on it; if the conversion
                // returns null, it opens on today.
                Date d = DateTimeConverter.convertToDate(birthText.getText().toString(), "yyyy-MM-dd");
                Calendar c = Calendar.getInstance();
                if (d != null) {
                    c.setTime(d);
                }
                birthPicker.setDate(c);
                birthPicker.show();
                break;
            case R.id.rl_relation:
                // The label list is rebuilt on every open so it reflects the latest dictionary,
                // and the current label is preselected when it is found.
                List<String> relations = new ArrayList<>(relationMap.values());
                relationPicker.setPicker(relations);
                int selectedIndex = DictionaryUtil.indexOfValue(relations, relationText.getText().toString());
                if (selectedIndex >= 0) {
                    relationPicker.setSelectOptions(selectedIndex);
                }
                relationPicker.show();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void submit() {
        // The checks run in form order and stop at the first missing field, each with its own
        // toast: avatar, name, gender, birth date, then relation.
        if (TextUtils.isEmpty(avatarPath)) {
            showShortToast("请选择头像");
            return;
        }
        String name = nameText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showShortToast("请输入宝宝姓名");
            return;
        }

        String genderString = genderText.getText().toString();
        // The gender label is mapped to a code: male gives "1" and female "2". Any other text
        // leaves the code empty and fails the check below.
        String genderCode = "";
        if (TextUtils.equals("男", genderString)) {
            genderCode = "1";
        } else if (TextUtils.equals("女", genderString)) {
            genderCode = "2";
        }
        if (TextUtils.isEmpty(genderCode)) {
            showShortToast("请选择宝宝性别");
            return;
        }

        String birthDate = birthText.getText().toString();
        if (TextUtils.isEmpty(birthDate)) {
            showShortToast("请选择宝宝生日");
            return;
        }

        if (TextUtils.isEmpty(relationKey)) {
            showShortToast("请选择我和宝宝的关系");
            return;
        }

        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class)
                .addBaby(GlobalTokenHolder.getToken(), name, genderCode,
                        avatarPath, birthDate, relationKey)
                .map(ResponseHandler::handleBaseResponse)
                .compose(RxUtil.compose(this))
                .subscribe(result -> {
                    LoadDialog.dismiss();
                    showShortToast(result.msg);
                    // Posted as sticky, so a subscriber that registers after this point still
                    // receives the creation event before the screen closes.
                    EventBus.getDefault().postSticky(new BabyEvent("type_created"));
                    finish();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    @Override
    public void onGenderSelected(int position, String gender) {
        genderText.setText(gender);
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        // Both dates are cut to midnight so only the calendar day is compared. A birth date of
        // today passes; tomorrow is rejected with a toast and the label is left unchanged.
        Calendar birthCalendar = Calendar.getInstance();
        birthCalendar.setTime(date);
        birthCalendar.set(Calendar.HOUR_OF_DAY, 0);
        birthCalendar.set(Calendar.MINUTE, 0);
        birthCalendar.set(Calendar.SECOND, 0);
        birthCalendar.set(Calendar.MILLISECOND, 0);

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        if (birthCalendar.getTime().after(now.getTime())) {
            showShortToast("宝宝生日不能晚于今天");
            return;
        }
        String birth = DateTimeConverter.getCustomString(birthCalendar.getTime(), "yyyy-MM-dd");
        birthText.setText(birth);
    }

    @Override
    public void onOptionsSelect(int options1, int options2, int options3, View v) {
        if (!relationMap.isEmpty()) {
            // options1 indexes a fresh list of the map's values, built the same way as in onClick,
            // and the chosen label is then turned back into its key.
            String value = new ArrayList<>(relationMap.values()).get(options1);
            relationText.setText(value);
            relationKey = DictionaryUtil.getKeyByUniqueValue(relationMap, value);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The image selector returns paths under "select_result"; in single mode only
                    // the first entry is used.
                    List<String> result = data.getStringArrayListExtra("select_result");
                    if (result != null && !result.isEmpty()) {
                        // The crop is circular with compression quality 90, and the output is
                        // capped at 800 by 800.
                        int avatarMaxWidth = 800;
                        ImageCropHelper.ImageCropParamsBuilder paramsBuilder =
                                ImageCropHelper.ImageCropParamsBuilder.create()
                                        .compressQuality(90)
                                        .cropMode(CropImageView.CropMode.CIRCLE)
                                        .outputMaxSize(avatarMaxWidth, avatarMaxWidth);
                        ImageCropHelper.startCropAvatar(this, result.get(0),
                                paramsBuilder.build(), REQUEST_CODE_CROP_AVATAR);
                    }
                }
                break;
            case REQUEST_CODE_EDIT_NAME:
                if (resultCode == RESULT_OK) {
                    String newName = data.getStringExtra("content");
                    if (!TextUtils.isEmpty(newName)) {
                        nameText.setText(newName);
                    }
                }
                break;
            case REQUEST_CODE_CROP_AVATAR:
                if (resultCode == RESULT_OK) {
                    // The cropped image's Uri is converted to a file path for upload. The circular
                    // preview is loaded from the same Uri only after the upload succeeds, so the
                    // picture and avatarPath change together.
                    Uri uri = ImageCropHelper.onActivityResult(resultCode, data);
                    if (uri != null) {
                        String path = MediaUtil.getPathFromUri(this, uri);
                        LoadDialog.show(this);
                        UploadFileUtil.uploadAvatar(path)
                                .compose(RxUtil.compose(this))
                                .subscribe(response -> {
                                    LoadDialog.dismiss();
                                    if (response != null) {
                                        if (response.isSuccessful()) {
                                            ImageLoader.loadImage(headImage, uri,
                                                    GlideImageConfigHolder.getCircleRequestOptions());
                                            avatarPath = response.getPath();
                                        } else {
                                            // After a failed upload the previous avatar and
                                            // avatarPath stay as they were; a null response only
                                            // closes the dialog.
                                            showShortToast(response.msg);
                                        }
                                    }
                                }, throwable -> {
                                    LoadDialog.dismiss();
                                    Timber.tag(TAG).e(throwable, "onError: ");
                                });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onGranted(List<String> permissions) {
        // Opens in single-selection mode with the camera enabled; the chosen path comes back to
        // onActivityResult under REQUEST_CODE_PICK_PHOTO.
        MultiImageSelector.create()
                .showCamera(true)
                .single()
                .count(1)
                .start(this, REQUEST_CODE_PICK_PHOTO);
    }
}
