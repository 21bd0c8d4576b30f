/*
 * Shows a checklist of attendance reminder periods taken from a string array resource and returns
 * the chosen ones. The initial selection comes from a comma-separated "periods" extra. Tapping a
 * row toggles that period in a shared set and redraws only that row. Confirming needs at least one
 * period and returns the set as a string list under EXTRA_PERIODS, so the output format differs
 * from the input.
 */
package com.dortaria.backhome.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AttendanceNotifyPeriodSettingActivity extends BaseAppActivity {

    private RecyclerView periodList;
    private Button okButton;

    /**
     * Chosen period labels; a set keeps each period at most once. Rows are matched to it by their
     * exact text from the resource array.
     */
    private final Set<String> selectedPeriods = new HashSet<>();
    private CommonRecyclerViewAdapter<String> periodAdapter;
    private final List<String> periodOptions = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_attendance_notify_period_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parsed before super.onCreate so that the adapter, built in initViews, sees the
        // preselected periods. An empty or missing extra means nothing is preselected.
        String periods = getIntent().getStringExtra("periods");
        if (!TextUtils.isEmpty(periods)) {
            String[] items = periods.split(",");
            selectedPeriods.addAll(Arrays.asList(items));
        }
        periodOptions.addAll(Arrays.asList(getResources().getStringArray(R.array.attendance_notify_period)));
        super.onCreate(savedInstanceState);

        initViews();
        initListeners();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this,
                getString(R.string.teacher_attendance_setting_reminder_cycle_title));
        okButton = (Button) findViewById(R.id.btn_ok);
        periodList = (RecyclerView) findViewById(R.id.rv_day);
        periodList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        periodList.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 0.5f), 0,
                SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
        periodAdapter = new CommonRecyclerViewAdapter<String>(this,
                R.layout.item_attendance_notify_period, periodOptions) {
            @Override
            protected void convert(CommonRecyclerViewHolder holder, String item, int position) {
                holder.setText(R.id.tv_day, item);
                // The check mark shows only while the row's text is in selectedPeriods.
                holder.setVisible(R.id.iv_selected, selectedPeriods.contains(item));
            }
        };
        periodList.setAdapter(periodAdapter);
    }

    private void initListeners() {
        okButton.setOnClickListener(this);

        periodList.addOnItemTouchListener(new OnRecyclerViewItemClickListener(periodList) {

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                // Toggles membership by the row's label; notifyItemChanged redraws just that row
                // through convert.
                int position = vh.getAdapterPosition();
                String day = periodOptions.get(position);
                if (selectedPeriods.contains(day)) {
                    selectedPeriods.remove(day);
                } else {
                    selectedPeriods.add(day);
                }
                periodAdapter.notifyItemChanged(position);
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            if (selectedPeriods.isEmpty()) {
                showShortToast("您还未选择提醒周期，请至少选择一个");
            } else {
                Intent data = new Intent();
                // The returned order follows HashSet iteration, not the order of the resource
                // array.
                data.putStringArrayListExtra(EXTRA_PERIODS, new ArrayList<String>(selectedPeriods));
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            super.onClick(v);
        }
    }

    public static final String EXTRA_PERIODS = "extra_periods";

    /**
     * periods is the comma-separated form parsed in onCreate; the result comes back in
     * onActivityResult under EXTRA_PERIODS.
     */
    public static void start(Activity activity, String periods, int requestCode) {
        Intent intent = new Intent(activity, AttendanceNotifyPeriodSettingActivity.class);
        intent.putExtra("periods", periods);
        activity.startActivityForResult(intent, requestCode);
    }
}
