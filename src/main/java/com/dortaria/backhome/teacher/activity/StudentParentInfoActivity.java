/*
 * Shows the parents of one student as a vertical list of avatar, name and relation rows, where
 * tapping a row's head or name opens that parent's profile and tapping the dial icon calls them.
 * onCreate reads a required baby id and an optional student id from the intent, sets up the list,
 * then fetches the parents once. The student id decides the endpoint: without it the teacher
 * class-student parent list is queried, and with it the parent-side classmate parents call is
 * used. Both requests feed the same success and error consumers, which refill the shared parents
 * list that the adapter renders.
 */
package com.dortaria.backhome.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.activity.PersonalInformationActivity;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ClassStudentParentListResponse;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.IntentUtil;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class StudentParentInfoActivity extends BaseAppActivity {
    private static final String logTag = "StudentParentInfo";

    /**
     * Required id sent with both requests; onCreate refuses to start without it.
     */
    private String babyId;

    private RecyclerView recyclerView;
    private CommonRecyclerViewAdapter<ClassStudentParentListResponse.DataBean> adapter;

    /**
     * Backing list handed to the adapter by reference, so it is cleared and refilled in place
     * rather than replaced.
     */
    private final List<ClassStudentParentListResponse.DataBean> parents = new ArrayList<>();
    /**
     * Optional; null or empty selects the teacher endpoint in loadParents, any other value selects
     * the classmate endpoint.
     */
    private String studentId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_student_parent_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and checked before super.onCreate runs, so a missing id aborts creation
        // first.
        babyId = getIntent().getStringExtra("baby_id");
        if (TextUtils.isEmpty(babyId)) {
            // Raised for an empty string as well as for a missing extra, since TextUtils.isEmpty
            // covers both.
            throw new NullPointerException("babyId cannot be null");
        }
        studentId = getIntent().getStringExtra("student_id");

        super.onCreate(savedInstanceState);

        // initViews uses findViewById, so it comes after super.onCreate.
        initViews();

        loadParents();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_student_info_parent));

        recyclerView = findViewById(R.id.rv_parent);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Puts 10dp, converted to pixels for the device density, between consecutive rows.
        recyclerView.addItemDecoration(
                new SpaceItemDecoration(DensityUtil.dp2px(this, 10), 0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
    }

    private void loadParents() {
        LoadDialog.show(this);

        // Dismisses the dialog, toggles the empty view when the list is null or empty, then
        // refreshes the adapter.
        Consumer<List<ClassStudentParentListResponse.DataBean>> onSuccess = dataList -> {
            LoadDialog.dismiss();

            //加载是否显示 空数据
            LayoutEmptyViewHelper.handleEmptyView(StudentParentInfoActivity.this, R.id.rv_parent, dataList == null || dataList.isEmpty());

            // Clearing first makes a reload replace the rows instead of appending; a null or empty
            // result leaves the list empty.
            parents.clear();
            if (dataList != null && !dataList.isEmpty()) {
                parents.addAll(dataList);
            }
            setupAdapter();
        };
        // Logs the failure, hides the dialog and toasts the throwable's message; the existing rows
        // are left as they are.
        Consumer<Throwable> onError = throwable -> {
            Timber.tag(logTag).e(throwable);

            LoadDialog.dismiss();
            showShortToast(throwable.getMessage());
        };
        if (TextUtils.isEmpty(studentId)) {
            RetrofitManager.getInstance().get(TeacherApi.class)
                    .getClassStudentParentList(babyId, GlobalTokenHolder.getToken())
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(onSuccess, onError);
        } else {
            RetrofitManager.getInstance().get(ParentApi.class)
                    .getBabyClassmateParents(babyId, studentId, GlobalTokenHolder.getToken())
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(onSuccess, onError);
        }
    }

    private void setupAdapter() {
        // The first load creates the adapter over parents; later loads only notify it, because the
        // list object is the same.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<ClassStudentParentListResponse.DataBean>(this, R.layout.item_student_parent, parents) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, ClassStudentParentListResponse.DataBean item, int position) {
                    // One listener serves all three clickable views and tells them apart by view
                    // id.
                    View.OnClickListener listener = (v) -> {
                        int id = v.getId();
                        if (id == R.id.iv_head || id == R.id.ll_name_relation) {
                            // user_id is turned into a string with String.valueOf before being
                            // passed on.
                            PersonalInformationActivity.start(StudentParentInfoActivity.this, String.valueOf(item.user_id), 2);
                        } else if (id == R.id.iv_dial) {
                            IntentUtil.dialPhone(StudentParentInfoActivity.this, item.phone);
                        }
                    };
                    ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), item.avatar);
                    holder.setText(R.id.tv_name, item.name);
                    holder.setText(R.id.tv_relation, item.relation);
                    holder.setOnClickListener(R.id.iv_dial, listener);
                    holder.setOnClickListener(R.id.iv_head, listener);
                    holder.setOnClickListener(R.id.ll_name_relation, listener);
                }
            };
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * babyId must be non-empty or onCreate throws; passing a null studentId makes the screen use
     * the teacher endpoint.
     */
    public static void start(Context context, @NonNull  String babyId, String studentId) {
        Intent intent = new Intent(context, StudentParentInfoActivity.class);
        intent.putExtra("baby_id", babyId);
        intent.putExtra("student_id", studentId);
        context.startActivity(intent);
    }
}
