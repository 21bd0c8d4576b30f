/*
 * Shows the join requests for one class, passed in the "class_id" extra, and lets the user approve
 * or delete them one at a time or in batch mode. Loaded data is kept twice: allApplyList holds
 * every request, and applyList is what the adapter displays, which batch mode trims to requests
 * not yet passed. checkedStates maps apply_id to checkbox state and drives the batch pass and
 * delete buttons. After each successful server call, both lists are updated in place and the
 * adapter notified. finish posts a sticky JoinClassEvent if any change succeeded.
 */
package com.dortaria.backhome.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.widget.SwipeLayout;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ApplyToJoinClassListResponse;
import com.dortaria.backhome.teacher.event.JoinClassEvent;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * 加入班级的申请
 */
public class ApplicationToJoinClassActivity extends BaseAppActivity {

    private static final String LOG_TAG = "ApplicationToJoinClass";
    private Button btnBatch;
    private View rlOperator;
    private View llSelectAll;
    private CheckBox cbSelectAll;
    private Button btnPass;
    private Button btnDelete;
    private RecyclerView rvApplication;
    private CommonRecyclerViewAdapter<ApplyToJoinClassListResponse.DataBean> adapter;
    /**
     * The adapter is built on this very list instance, so the list is only cleared and refilled,
     * never reassigned.
     */
    private final List<ApplyToJoinClassListResponse.DataBean> applyList = new ArrayList<>();
    /**
     * Full copy of the loaded requests, used to restore applyList when batch mode ends.
     */
    private final List<ApplyToJoinClassListResponse.DataBean> allApplyList = new ArrayList<>();
    private boolean batchMode;
    private String classId;
    /**
     * Selection keyed by apply_id rather than row position, so it survives list filtering; a
     * missing key reads as unchecked.
     */
    private final SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * Set after any successful delete or approve; read in finish.
     */
    private boolean dataChanged;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_application_to_join_class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The id is read before super.onCreate, so a missing or empty extra throws before any view
        // setup.
        classId = getIntent().getStringExtra("class_id");
        if (TextUtils.isEmpty(classId)) {
            throw new NullPointerException("classId cannot be null or empty");
        }
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        loadApplications();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_class_apply));
        // The title bar's right button is reused as the batch toggle; the operator bar with
        // select-all, pass and delete stays hidden until batch mode.
        btnBatch = findViewById(R.id.btn_right);
        btnBatch.setText(R.string.teacher_class_join_application_batch);
        btnBatch.setTextColor(getResources().getColor(R.color.c_333333));
        btnBatch.setVisibility(View.VISIBLE);
        rlOperator = findViewById(R.id.rl_operator);
        rlOperator.setVisibility(View.GONE);
        llSelectAll = findViewById(R.id.ll_select_all);
        cbSelectAll = findViewById(R.id.cb_select_all);
        btnPass = findViewById(R.id.btn_pass);
        btnDelete = findViewById(R.id.btn_delete);
        rvApplication = findViewById(R.id.rv_application);

        rvApplication.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvApplication.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 0.5F),
                0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
        rvApplication.setItemAnimator(new DefaultItemAnimator());
    }


    private void bindListeners() {
        // The activity handles these clicks in onClick; other ids fall through to the base class.
        btnBatch.setOnClickListener(this);
        llSelectAll.setOnClickListener(this);
        btnPass.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }

    private void loadApplications() {
        LoadDialog.show(this);
        // Fetches the list with the global token, and ResponseHandler.handleResponse unwraps it to
        // the request list before the subscriber runs.
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getApplyToJoinClassList(classId, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe(list -> {
                    LoadDialog.dismiss();
                    // The empty view is toggled first; then both lists and the selection are
                    // reset, so a reload never mixes old and new rows.
                    LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_application, list == null || list.isEmpty());
                    applyList.clear();
                    allApplyList.clear();
                    checkedStates.clear();
                    if (list != null && !list.isEmpty()) {
                        applyList.addAll(list);
                        allApplyList.addAll(list);
                    }
                    refreshAdapter();
                }, e -> {
                    // On failure the rows already shown are kept, and only the error message is
                    // shown.
                    Timber.tag(LOG_TAG).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }

    private void refreshAdapter() {
        // The adapter is created once, on the first load; later loads just notify it, since it
        // already holds applyList.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<ApplyToJoinClassListResponse.DataBean>(this,
                    R.layout.item_join_class_application, applyList) {

                @Override
                protected void convert(final CommonRecyclerViewHolder holder, final ApplyToJoinClassListResponse.DataBean bean, int position) {
                    final SwipeLayout swipeLayout = (SwipeLayout) holder.getConvertView();
                    // Swiping is turned off in batch mode so that row swipes do not compete with
                    // checkbox selection.
                    swipeLayout.setSwipeEnable(!batchMode);
                    // Position captured when the row is bound and used by the checkbox and approve
                    // clicks; the delete click reads the position again at click time.
                    final int adapterPosition = holder.getAdapterPosition();
                    ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), bean.student.avatar);
                    holder.setText(R.id.tv_name, bean.student.name);
                    holder.setText(R.id.tv_apply_info, bean.desc);
                    final TextView tvState = (TextView) holder.getView(R.id.tv_state);
                    final CheckBox cbSelect = (CheckBox) holder.getView(R.id.cb_select);
                    cbSelect.setChecked(checkedStates.get(bean.apply_id));
                    final View.OnClickListener listener = v -> {
                        switch (v.getId()) {
                            case R.id.cb_select:
                                // Toggles from the stored state rather than from the widget, then
                                // stores the result: a row stored as false becomes checked, and
                                // true is saved.
                                cbSelect.setChecked(!checkedStates.get(bean.apply_id));
                                checkedStates.put(bean.apply_id, cbSelect.isChecked());
                                adapter.notifyItemChanged(adapterPosition);
                                break;
                            case R.id.iv_delete:
                                // In batch mode the swipe delete button only closes the row;
                                // deletion goes through the batch buttons instead.
                                if (batchMode) {
                                    swipeLayout.quickClose();
                                }
                                else {
                                    int currentPosition = holder.getAdapterPosition();
                                    deleteApplications(currentPosition, currentPosition, String.valueOf(bean.apply_id));
                                }
                                break;
                            case R.id.tv_state:
                                agreeApplications(adapterPosition, adapterPosition, String.valueOf(bean.apply_id));
                                break;
                            default:
                                break;
                        }
                    };
                    String text = "";
                    // Status 0 shows the pass action, 1 shows the passed label, and any other
                    // value leaves the text empty.
                    switch (bean.status) {
                        case 0:
                            // 显示通过操作
                            text = getString(R.string.common_str_select_pass);
                            break;
                        case 1:
                            // 已通过
                            text = getString(R.string.teacher_class_join_application_passed);
                            break;
                        default:
                            break;
                    }
                    tvState.setText(text);
                    tvState.setSelected(bean.status == 1);
                    // In batch mode the checkbox replaces the state label and gets the listener;
                    // otherwise the checkbox is hidden.
                    if (batchMode) {
                        holder.setVisible(R.id.cb_select, true);
                        holder.setVisible(R.id.tv_state, false);
                        swipeLayout.quickClose();
                        cbSelect.setOnClickListener(listener);
                    }
                    else {
                        holder.setVisible(R.id.cb_select, false);
                        tvState.setVisibility(View.VISIBLE);
                    }
                    // Delete and state clicks are wired in both modes; the listener decides what
                    // batch mode allows.
                    holder.setOnClickListener(R.id.iv_delete, listener);
                    holder.setOnClickListener(R.id.tv_state, listener);
                }
            };
            rvApplication.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 删除申请
     *
     * @param firstPosition 删除开始的位置
     * @param lastPosition  删除结束的位置
     * @param applyIds      申请的ID
     */
    private void deleteApplications(final int firstPosition, final int lastPosition, String... applyIds) {
        LoadDialog.show(this);
        // Ids are joined with commas, so deleting 12 and 15 sends "12,15" in one request.
        RetrofitManager.getInstance().get(TeacherApi.class)
                .deleteApplyToJoinClassRecord(TextUtils.join(",", applyIds), GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    dataChanged = true;
                    // Local lists change only after the server confirms, so a failed call leaves
                    // the screen as it was.
                    removeFromLists(applyIds);
                    // Batch calls pass -1 positions and get a full refresh; a single-row delete
                    // animates just that row.
                    if (firstPosition < 0 || lastPosition < 0) {
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        if (firstPosition == lastPosition) {
                            adapter.notifyItemRemoved(firstPosition);
                        }
                        else {
                            adapter.notifyItemRangeRemoved(firstPosition, lastPosition);
                        }
                    }
                }, e -> {
                    Timber.tag(LOG_TAG).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }

    /**
     * 批准申请通过
     *
     * @param firstPosition 操作开始的位置
     * @param lastPosition  操作结束的位置
     * @param applyIds      操作的ID
     */
    private void agreeApplications(final int firstPosition, final int lastPosition, String... applyIds) {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .agreeToPassApplyToJoinClass(TextUtils.join(",", applyIds), GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(response -> {
                    LoadDialog.dismiss();
                    dataChanged = true;
                    // Marks the rows passed, then leaves batch mode, which refills applyList from
                    // allApplyList and rebinds all rows before the position-based notify below.
                    markAsPassed(applyIds);
                    setBatchMode(false);
                    if (firstPosition < 0 || lastPosition < 0) {
                        adapter.notifyDataSetChanged();
                    }
                    else if (firstPosition == lastPosition) {
                        adapter.notifyItemChanged(firstPosition);
                    }
                    else {
                        adapter.notifyItemRangeChanged(firstPosition, lastPosition);
                    }
                }, e -> {
                    Timber.tag(LOG_TAG).e(e);
                    LoadDialog.dismiss();
                    showShortToast(e.getMessage());
                });
    }

    private void removeFromLists(String... applyIds) {
        // A modifiable copy of the ids, consumed from the front until empty.
        final LinkedList<String> linkedList = new LinkedList<>(Arrays.asList(applyIds));
        while (!linkedList.isEmpty()) {
            // 可见列表
            int visibleIndex = findIndexInList(linkedList.getFirst());
            // Each id is searched in both lists separately, because batch mode can hide rows that
            // still exist in allApplyList.
            if (visibleIndex >= 0) {
                applyList.remove(visibleIndex);
            }
            // 所有数据列表
            int allIndex = findIndexInBackup(linkedList.getFirst());
            // The selection is cleared only for ids found in the full list, using that entry's own
            // apply_id.
            if (allIndex >= 0) {
                checkedStates.delete(allApplyList.get(allIndex).apply_id);
                allApplyList.remove(allIndex);
            }
            linkedList.removeFirst();
        }
        // Shows the empty view once the last visible request is gone.
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_application, applyList.isEmpty());
    }

    private int findIndexInList(String applyId) {
        int size = applyList.size();
        for (int i = 0; i < size; i++) {
            // apply_id is compared as its decimal string, matching how ids are built in onClick
            // and convert; the first match wins, and -1 means absent.
            if (TextUtils.equals(applyId, String.valueOf(applyList.get(i).apply_id))) {
                return i;
            }
        }
        return -1;
    }

    private int findIndexInBackup(String applyId) {
        int size = allApplyList.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(applyId, String.valueOf(allApplyList.get(i).apply_id))) {
                return i;
            }
        }
        return -1;
    }

    private void markAsPassed(String... applyIds) {
        // Both lists hold references to the same loaded objects, so the status set here is also
        // seen through allApplyList; the second loop additionally clears the selection of passed
        // ids.
        for (int i = applyList.size() - 1; i >= 0; i--) {
            for (String id : applyIds) {
                if (TextUtils.equals(id, String.valueOf(applyList.get(i).apply_id))) {
                    applyList.get(i).status = 1;
                }
            }
        }
        for (int i = allApplyList.size() - 1; i >= 0; i--) {
            for (String id : applyIds) {
                if (TextUtils.equals(id, String.valueOf(allApplyList.get(i).apply_id))) {
                    allApplyList.get(i).status = 1;
                    // Passed requests drop out of the selection, so a later batch action does not
                    // send them again.
                    checkedStates.delete(allApplyList.get(i).apply_id);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                // Toggles the field; setBatchMode stores it again while switching the bar, the
                // button text and the visible list.
                batchMode = !batchMode;
                setBatchMode(batchMode);
                break;
            case R.id.ll_select_all: // 全选
                // The row toggles the checkbox itself, then applies the new value to every visible
                // row.
                cbSelectAll.setChecked(!cbSelectAll.isChecked());
                selectAll(cbSelectAll.isChecked());
                break;
            case R.id.btn_pass: // 批量审核通过
                List<String> passIds = new ArrayList<>();
                // Only keys whose value is true are sent; unchecked entries stay in the array with
                // false.
                for (int i = 0, size = checkedStates.size(); i < size; i++) {
                    if (checkedStates.valueAt(i)) {
                        passIds.add(String.valueOf(checkedStates.keyAt(i)));
                    }
                }
                if (passIds.isEmpty()) {
                    showShortToast("请至少选中一项申请");
                    return;
                }
                // Positions -1 make agreeApplications do a full refresh, since the chosen rows
                // need not be contiguous.
                agreeApplications(-1, -1, passIds.toArray(new String[passIds.size()]));
                break;
            case R.id.btn_delete: // 批量删除
                List<String> deleteIds = new ArrayList<>();
                for (int i = 0, size = checkedStates.size(); i < size; i++) {
                    if (checkedStates.valueAt(i)) {
                        deleteIds.add(String.valueOf(checkedStates.keyAt(i)));
                    }
                }
                if (deleteIds.isEmpty()) {
                    showShortToast("请至少选中一项申请");
                    return;
                }
                // Same selection walk as for passing, sent to the delete call with a full refresh.
                deleteApplications(-1, -1, deleteIds.toArray(new String[deleteIds.size()]));
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * 根据条件刷新需要展示的数据列表。
     *
     * @param showAll 是否显示全部数据
     */
    private void refreshVisibleList(boolean showAll) {
        // Restores every request, passed ones included, from the full list.
        if (showAll) {
            applyList.clear();
            applyList.addAll(allApplyList);
        }
        else {
            // 移除掉已通过的申请
            for (int i = applyList.size() - 1; i >= 0; i--) {
                // Walks backwards so that removing an item does not shift the indices still to be
                // visited.
                if (applyList.get(i).status == 1) {
                    applyList.remove(i);
                }
            }
        }
    }

    /**
     * 是否使用批量操作
     *
     * @param batchMode batchMode
     */
    private void setBatchMode(boolean batchMode) {
        // Entering batch mode hides passed requests, leaving only pending ones to select; leaving
        // it shows everything again. The adapter is then fully rebound, so rows switch between
        // checkbox and state label.
        this.batchMode = batchMode;
        if (this.batchMode) {
            btnBatch.setText(R.string.common_str_finish);
            rlOperator.setVisibility(View.VISIBLE);
            refreshVisibleList(false);
        }
        else {
            btnBatch.setText(R.string.teacher_class_join_application_batch);
            rlOperator.setVisibility(View.GONE);
            refreshVisibleList(true);
        }
        adapter.notifyDataSetChanged();
    }

    private void selectAll(boolean checked) {
        // 更新所有可见item的选中状态
        for (int i = 0, size = applyList.size(); i < size; i++) {
            // Only rows currently shown are marked, which in batch mode leaves out passed
            // requests; rows hidden by the filter keep their previous state.
            checkedStates.put(applyList.get(i).apply_id, checked);
        }
        adapter.notifyItemRangeChanged(0, applyList.size());
    }

    @Override
    public void finish() {
        if (dataChanged) {
            // Sticky, so a subscriber that registers after this activity closes still receives the
            // change notice.
            EventBus.getDefault().postSticky(new JoinClassEvent());
        }
        super.finish();
    }

    /**
     * Puts the id under the "class_id" key that onCreate requires.
     */
    public static void start(Context ctx, @NonNull String classId) {
        Intent i = new Intent(ctx, ApplicationToJoinClassActivity.class);
        i.putExtra("class_id", classId);
        ctx.startActivity(i);
    }


}
