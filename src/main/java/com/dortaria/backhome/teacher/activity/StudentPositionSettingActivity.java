/*
 * Lets the user tick or untick a student's positions from a server dictionary and submit the
 * chosen set. The intent carries a required baby id and the current position keys, which seed the
 * selected-key set. The dictionary's values become row labels, and each row's tick is found by
 * mapping its label back to a key with DictionaryUtil.getKeyByUniqueValue and checking the set.
 * Row taps toggle keys in the set. OK sends the keys as a "position" array, sets RESULT_OK and
 * finishes, so the caller started with a request code can react.
 */
package com.dortaria.backhome.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.myself.api.DictionaryApi;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.util.DictionaryUtil;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * 学生任职设置
 */
public class StudentPositionSettingActivity extends BaseAppActivity {
    private static final String logTag = "StudentPositionSetting";

    private RecyclerView positionList;
    private CommonRecyclerViewAdapter<String> adapter;
    private Button okButton;

    private final List<String> positionNames = new ArrayList<>();
    /**
     * Key-to-label map from the server; null until the first successful load, and used for every
     * label-to-key lookup.
     */
    private Map<String, String> dictionary;
    /**
     * Holds dictionary keys, not labels; as a HashSet it drops duplicates and gives no order to
     * the submitted array.
     */
    private final Set<String> selectedKeys = new HashSet<>();          //用于判断item是否被选中
    /**
     * Position keys as received from the caller, kept apart so they can be merged into the
     * selection after the dictionary arrives.
     */
    private final List<String> initialPositions = new ArrayList<>();
    private String babyId;

    /**
     * Started for a result so the caller gets RESULT_OK with this requestCode after a successful
     * save.
     */
    public static void start(Activity context, @NonNull String babyId, ArrayList<String> currentPositions, int requestCode) {
        Intent intent = new Intent(context, StudentPositionSettingActivity.class);
        intent.putExtra("baby_id", babyId);
        intent.putStringArrayListExtra("positions", currentPositions);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_student_position_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        babyId = getIntent().getStringExtra("baby_id");
        if (TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null");
        }

        // The caller's list is copied into both collections; a null or empty extra starts with
        // nothing selected.
        ArrayList<String> currentPositions = getIntent().getStringArrayListExtra("positions");
        if (currentPositions != null && !currentPositions.isEmpty()) {
            initialPositions.addAll(currentPositions);
            selectedKeys.addAll(currentPositions);
        }

        super.onCreate(savedInstanceState);

        initViews();
        bindListeners();

        loadDictionary();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_student_position_setting));

        okButton = findViewById(R.id.btn_ok);
        positionList = findViewById(R.id.rv_position);
        positionList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        positionList.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 0.5f), 0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
        positionList.setItemAnimator(new DefaultItemAnimator());
    }

    private void bindListeners() {
        okButton.setOnClickListener(this);

        positionList.addOnItemTouchListener(new OnRecyclerViewItemClickListener(positionList) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                // The adapter position indexes positionNames, which is the adapter's backing list.
                int position = vh.getAdapterPosition();

                //取消/勾选
                String text = positionNames.get(position);
                // Converts the label back to its key; this depends on labels being unique in the
                // dictionary.
                String key = DictionaryUtil.getKeyByUniqueValue(dictionary, text);
                if (selectedKeys.contains(key)) {
                    //取消勾选
                    selectedKeys.remove(key);
                } else {
                    //勾选
                    selectedKeys.add(key);
                }

                //刷新
                adapter.notifyItemChanged(position);
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
            }
        });
    }

    private void loadDictionary() {
        LoadDialog.show(this);

        RetrofitManager.getInstance().get(DictionaryApi.class).getStudentPositionDictionary(GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .subscribe(response -> {
                    LoadDialog.dismiss();

                    // A null or unsuccessful response hides the dialog and returns silently,
                    // leaving the list empty and the adapter unset.
                    if (response == null || !response.isSuccessful()) {
                        return;
                    }

                    positionNames.clear();
                    dictionary = response.data;
                    if (response.data != null && !response.data.isEmpty()) {
                        // Row order follows the dictionary map's value iteration order.
                        positionNames.addAll(response.data.values());
                    }

                    //处理每个选项的初始勾选状态
                    //当前已任职列表
                    mergeInitialSelection();

                    setupAdapter();
                }, throwable -> {
                    Timber.tag(logTag).e(throwable);

                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    private void mergeInitialSelection() {
        //当前已任职列表
        if (!initialPositions.isEmpty()) {
            // Keys here are matched against dictionary keys when ticks are drawn; a key absent
            // from the dictionary stays selected and is still submitted.
            selectedKeys.addAll(initialPositions);
        }
    }

    private void setupAdapter() {
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<String>(this, R.layout.item_attendance_notify_period, positionNames){
                @Override
                protected void convert(CommonRecyclerViewHolder holder, String item, int position) {
                    holder.setText(R.id.tv_day, item);
                    //是否被选中的小图标
                    holder.setVisible(R.id.iv_selected,
                            selectedKeys.contains(DictionaryUtil.getKeyByUniqueValue(dictionary, item)));
                }
            };

            positionList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            //确认设置
            submit();
        } else {
            // Clicks from other views are passed on to the base class handler.
            super.onClick(v);
        }
    }

    private void submit() {
        LoadDialog.show(this);

        // The array is sized to the set, so nothing selected sends an empty array; keys "1" and
        // "3" become a two-element array in hash order.
        String[] positions = new String[selectedKeys.size()];
        selectedKeys.toArray(positions);

        // The map is sized for its single "position" entry.
        Map<String, Object> params = new HashMap<>(1);
        params.put("position", positions);

        //发送
        RetrofitManager.getInstance().get(TeacherApi.class)
                .modifyClassStudentPositionOrSeatNumber(babyId, GlobalTokenHolder.getToken(), params)
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(response -> {
                    LoadDialog.dismiss();

                    // The server's message is shown before the screen closes.
                    showShortToast(response.msg);

                    setResult(RESULT_OK);

                    finish();
                }, throwable -> {
                    LoadDialog.dismiss();

                    Timber.tag(logTag).e(throwable);
                    showShortToast(throwable.getMessage());
                });
    }
}
