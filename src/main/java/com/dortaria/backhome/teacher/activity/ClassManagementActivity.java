/*
 * Lists the teacher's classes in an expandable RecyclerView. Each row links to students and
 * teachers, and for classes where is_head is true it also links to the class code and to join
 * applications, with a badge for the pending count. Loading is chained: loadApplyCounts fetches
 * per-class application counts into applyCountList, then calls loadClassList on both success and
 * error. loadClassList fills classList and builds or refreshes the adapter, whose convert reads
 * the counts through getApplyCount. Expanded state lives on each data item, and while the activity
 * is started a JoinClassEvent reruns the whole chain.
 */
package com.dortaria.backhome.teacher.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.parent.activity.CheckTeacherOrStudentActivity;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.api.result.ApplyToJoinClassCountResponse;
import com.dortaria.backhome.teacher.api.result.ClassListResponse;
import com.dortaria.backhome.teacher.event.JoinClassEvent;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class ClassManagementActivity extends BaseAppActivity {

    private static final String TAG = "ClassManagementActivity";
    // 显示班级列表的
    private RecyclerView classRecyclerView;
    private CommonRecyclerViewAdapter<ClassListResponse.DataBean> classAdapter;
    /**
     * Handed to the adapter once, then cleared and refilled in place, so notifyDataSetChanged is
     * enough to show new data.
     */
    private final List<ClassListResponse.DataBean> classList = new ArrayList<>(); // 班级列表
    /**
     * Per-class pending application counts; refreshed before classList on each load and read only
     * while rows are bound.
     */
    private final List<ApplyToJoinClassCountResponse.DataBean> applyCountList = new ArrayList<>(); // 申请入班的人数

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_class_management;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limit event delivery to the time the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void initViews() {
        // 标题栏
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_class_management_title));
        // 班级列表
        classRecyclerView = findViewById(R.id.rv_class);
        // 线性布局管理器
        classRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 添加分割线
        classRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // 设置默认动画
        classRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Both onCreate and the join-class event come through here, so every refresh reloads the
     * counts first and then the class list.
     */
    private void loadData() {
        loadApplyCounts(); // 加载申请各班的人数
    }

    private void loadApplyCounts() {
        // The count request never blocks the list: on success the counts are replaced, and on
        // error the old counts stay and loadClassList still runs.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getApplyToJoinClassCount(GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<List<ApplyToJoinClassCountResponse.DataBean>>>compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe((data) -> {
                    LoadDialog.dismiss();
                    // Cleared before refilling so counts from an earlier load do not linger.
                    applyCountList.clear();
                    if (data == null || data.isEmpty()) {
                        applyCountList.clear();
                    } else {
                        applyCountList.addAll(data);
                    }
                    loadClassList();
                }, (throwable) -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    loadClassList();
                });
    }

    private void loadClassList() {
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class)
                .getClassList(GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<List<ClassListResponse.DataBean>>>compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe((data) -> {
                    // An empty or null result shows the empty view in place of the list. On error
                    // only a toast is shown and the rows stay as they were.
                    LoadDialog.dismiss();
                    // 处理空视图显示
                    LayoutEmptyViewHelper.handleEmptyView(this,
                            R.id.rv_class,
                            data == null || data.isEmpty());
                    classList.clear();
                    if (data != null && !data.isEmpty()) {
                        classList.addAll(data);
                    }
                    refreshClassAdapter();
                }, (throwable) -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * Linear search by class id. It returns -1 when the list is empty or has no entry for the
     * class, and convert treats that like zero because it shows a badge only for counts above 0.
     * Example: entries {3: 5, 7: 0} give 5 for class 3, 0 for class 7 and -1 for class 9.
     */
    private int getApplyCount(int classId) {
        if (applyCountList.isEmpty()) {
            return -1;
        } else {
            for (ApplyToJoinClassCountResponse.DataBean dataBean : applyCountList) {
                if (dataBean.class_id == classId) {
                    return dataBean.count;
                }
            }
        }
        return -1;
    }

    private void refreshClassAdapter() {
        // The adapter is built once around classList; later loads only notify it, because
        // classList stays the same instance.
        if (classAdapter == null) {
            classAdapter = new CommonRecyclerViewAdapter<ClassListResponse.DataBean>
                    (this, R.layout.item_class_management, classList) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, ClassListResponse.DataBean item, int position) {
                    // The child area's expanded height is 162 dp for head classes, whose child
                    // area also holds the class-code and application rows, and 81 dp otherwise.
                    int size;
                    if (item.is_head) {
                        // 有申请列表的班级
                        size = DensityUtil.dp2px(ClassManagementActivity.this, 162); // 展开高度
                    } else {
                        size = DensityUtil.dp2px(ClassManagementActivity.this, 81); // 展开高度
                    }
                    int finalSize = size;
                    holder.setText(R.id.tv_class, item.class_name);//类名
                    if (item.is_head) {
                        holder.setText(R.id.tv_see_student, getString(R.string.teacher_manager_student));
                        // 有二维码和申请入班
                        holder.setVisible(R.id.tv_class_code, true);
                        holder.setVisible(R.id.rl_class_apply, true);
                        // 处理申请数量
                        int count = getApplyCount(item.class_id);
                        if (count > 0) {
                            // 显示入班数量
                            holder.setVisible(R.id.tv_new_msg_count, true);
                            // Counts from 1 to 9 show as the number and 10 or more as "9+", e.g. 4
                            // shows "4" and 12 shows "9+".
                            holder.setText(R.id.tv_new_msg_count, String.valueOf(count < 10 ? count : "9+"));
                        } else {
                            holder.setVisible(R.id.tv_new_msg_count, false);
                        }
                    } else {
                        holder.setText(R.id.tv_see_student, getString(R.string.baby_class_check_student));
                        // 没有二维码和申请入班
                        holder.setVisible(R.id.tv_class_code, false);
                        holder.setVisible(R.id.rl_class_apply, false);
                    }
                    // Height and arrow are set from item.expanded on every bind, so recycled views
                    // show each item's own state at once, without animating.
                    View boundChild = holder.getView(R.id.ll_child_item);
                    boundChild.getLayoutParams().height = item.expanded ? finalSize : 0;
                    boundChild.requestLayout();
                    holder.setImageResource(R.id.iv_arrow, item.expanded ? R.mipmap.xy_xiangshang : R.mipmap.xy_xiangxia);
                    // 处理列表收缩
                    holder.getView(R.id.rl_class_item).setOnClickListener(v -> {
                        View childItem = holder.getView(R.id.ll_child_item);
                        int start, end;
                        // The direction comes from item.expanded, which flips as soon as the tap
                        // starts the animation.
                        if (item.expanded) {
                            start = finalSize;
                            end = 0;
                        } else {
                            start = 0;
                            end = finalSize;
                        }
                        // Animates the child area's height over 200 ms between 0 and the expanded
                        // size, requesting a layout on every frame so the row grows or shrinks
                        // smoothly.
                        ValueAnimator va = ValueAnimator.ofInt(start, end).setDuration(200);
                        va.addUpdateListener(animation -> {
                            childItem.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                            childItem.requestLayout();
                        });
                        va.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // item.expanded was already flipped before start, so the arrow set
                                // here matches the new state: up when open, down when closed.
                                if (item.expanded) {
                                    holder.setImageResource(R.id.iv_arrow, R.mipmap.xy_xiangshang);
                                } else {
                                    holder.setImageResource(R.id.iv_arrow, R.mipmap.xy_xiangxia);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        item.expanded = !item.expanded;
                        va.start();
                    });
                    // 绑定点击事件
                    View seeStudent = holder.getView(R.id.tv_see_student);
                    View seeTeacher = holder.getView(R.id.tv_see_teacher);
                    View classCode = holder.getView(R.id.tv_class_code);
                    View classApply = holder.getView(R.id.tv_class_apply);

                    // 查看学生
                    seeStudent.setOnClickListener(v -> CheckTeacherOrStudentActivity
                            .start(ClassManagementActivity.this, 2, 2, item.is_head,
                                    String.valueOf(item.class_id), 2));
                    // 查看老师
                    seeTeacher.setOnClickListener(v -> CheckTeacherOrStudentActivity
                            .start(ClassManagementActivity.this, 2, 1, item.is_head,
                                    String.valueOf(item.class_id), 2));
                    // The class-code and application screens get the class id as a string. The
                    // student and teacher buttons above differ only in the second int argument
                    // passed to CheckTeacherOrStudentActivity.start.
                    classCode.setOnClickListener(v -> ClassCodeActivity.start(ClassManagementActivity.this,
                            String.valueOf(item.class_id)));
                    classApply.setOnClickListener(v -> ApplicationToJoinClassActivity.start(ClassManagementActivity.this,
                            String.valueOf(item.class_id)));
                }
            };
            classRecyclerView.setAdapter(classAdapter);
        } else {
            classAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread. Being a sticky subscriber, it also receives a sticky-posted
     * JoinClassEvent when it registers in onStart, and it then reloads both the counts and the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStudentJoinClassEvent(JoinClassEvent event) {
        // 更新申请状态
        loadData();
    }
}
