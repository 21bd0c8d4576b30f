/*
 * Shows a list of teachers or students, either for a baby (userType 1, parent side) or for a class
 * (userType 2, teacher side), as chosen by intent extras that onCreate checks before the base
 * activity is set up. requestData picks one of four network calls from userType and roleType.
 * Teacher lists arrive whole, while student lists are paged using currentPage and isLastPage.
 * Every response writes into the shared items list, and refreshAdapter builds the adapter on first
 * use, wrapping it in a load-more footer only for students. Taps open a detail screen whose OK
 * result reloads from page 1, and a RemoveStudentEvent delivered while the screen is started
 * either removes one row or reloads.
 */
package com.dortaria.backhome.parent.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.activity.PersonalInformationActivity;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyClassmateResponse;
import com.dortaria.backhome.parent.api.result.BabyTeacherListResponse;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.teacher.event.RemoveStudentEvent;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.recyclerview.wrap.LoadMoreWrapper;
import com.dortaria.lib.base.util.DensityUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Both the pull-to-refresh callback and the load-more callbacks end in requestData, so there is
 * only one loading path.
 */
public class CheckTeacherOrStudentActivity extends BaseAppActivity implements SwipeRefreshLayout.OnRefreshListener, LoadMoreWrapper.OnLoadListener {
    /**
     * TYPE_TEACHER and TYPE_STUDENT are the only values onCreate accepts for the "type" extra;
     * anything else throws.
     */
    public static final int TYPE_TEACHER = 1;
    public static final int TYPE_STUDENT = 2;
    private static final String TAG = "CheckTeacherOrStudent";
    /**
     * onActivityResult reloads the list only when a screen started with this code finishes with
     * RESULT_OK.
     */
    private static final int REQUEST_CODE_DETAIL = 100;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Typed as Object because items holds either classmate ItemBeans or teacher DataBeans, and
     * convert picks a binder with instanceof.
     */
    private CommonRecyclerViewAdapter<Object> adapter;
    /**
     * Created only in student mode, so it stays null for teacher lists.
     */
    private LoadMoreWrapper loadMoreWrapper;
    /**
     * Must be 1 or 2; it is only passed on, unchanged, to PersonalInformationActivity.
     */
    private int dynamicType;
    /**
     * Chooses between parent and teacher endpoints in requestData; a value other than 1 or 2
     * passes onCreate but makes requestData do nothing.
     */
    private int userType;
    private int roleType;
    /**
     * Changes the student title, is passed to BabyInformationActivity, and together with userType
     * 2 enables onStudentRemoved.
     */
    private boolean isMaster;
    private String id;
    /**
     * Only student responses set isLastPage and currentPage; the next non-reset request asks for
     * currentPage + 1.
     */
    private boolean isLastPage;
    private int currentPage;
    /**
     * The adapter is built over this same list, so clear and addAll change what it shows, and a
     * notify call must follow each change.
     */
    private final List<Object> items = new ArrayList<>();

    /**
     * Writes the extras under the keys that onCreate reads; id must be non-empty whenever userType
     * is 1 or 2, or onCreate throws.
     */
    public static void start(Context context, int userType, int type, boolean isMaster, @NonNull String id, int dynamicType) {
        Intent intent = new Intent(context, CheckTeacherOrStudentActivity.class);
        intent.putExtra("user_type", userType);
        intent.putExtra("type", type);
        intent.putExtra("master", isMaster);
        intent.putExtra("id", id);
        intent.putExtra("dynamic_type", dynamicType);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_check_teacher_or_student;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every extra is read and checked before super.onCreate, so a bad launch fails before any
        // base setup runs.
        userType = getIntent().getIntExtra("user_type", -1);
        id = getIntent().getStringExtra("id");
        // user type 1: parent (id is a baby id), 2: teacher (id is a class id)
        if (userType == 1 && TextUtils.isEmpty(id)) {
            throw new NullPointerException("babyId cannot be null or empty when userType == USER_TYPE_PARENT");
        } else if (userType == 2 && TextUtils.isEmpty(id)) {
            throw new NullPointerException("classId cannot be null or empty when userType == USER_TYPE_TEACHER");
        }
        // The default of 0 fails the check below, so a missing "type" extra throws instead of
        // falling back to a role.
        roleType = getIntent().getIntExtra("type", 0);
        if (roleType != TYPE_TEACHER && roleType != TYPE_STUDENT) {
            throw new IllegalArgumentException("role type must be a TYPE_TEACHER or TYPE_STUDENT");
        }
        isMaster = getIntent().getBooleanExtra("master", false);
        // The default of -1 is rejected too, so the caller must always supply 1 or 2.
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != 2 && dynamicType != 1) {
            throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
        }
        // initViews calls findViewById, so it has to run after super.onCreate.
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        // The first load is a reset, so it asks for page 1 whatever currentPage holds.
        requestData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are handled only between onStart and onStop. Because the subscriber is sticky,
        // the most recent RemoveStudentEvent is delivered again at each registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void initViews() {
        // Teacher lists get one title; student lists get a management title when isMaster is set
        // and a plain view title otherwise.
        if (roleType == TYPE_TEACHER) {
            LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_class_check_teacher));
        } else {
            if (isMaster) {
                LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.teacher_manager_student));
            } else {
                LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.baby_class_check_student));
            }
        }
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        // Only student lists allow pull-to-refresh. Because the spinner-stopping code checks
        // isEnabled, it does nothing in teacher mode.
        if (roleType == TYPE_TEACHER) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 10f), 0, SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
    }

    private void bindListeners() {
        recyclerView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                // Rows past the end of items are ignored; with 5 items, any position from 5 upward
                // returns before the cast.
                int position = vh.getAdapterPosition();
                if (position > items.size() - 1) {
                    return;
                }
                if (roleType == TYPE_STUDENT) {
                    // In student mode only classmate ItemBeans are ever added to items, so this
                    // cast matches what the requests store.
                    BabyClassmateResponse.DataBean.ItemBean bean = (BabyClassmateResponse.DataBean.ItemBean) items.get(position);
                    if (userType == 1) {
                        // The parent side passes its own baby id plus the tapped classmate's id
                        // and never master rights. The teacher side passes only the tapped baby's
                        // id, along with isMaster.
                        BabyInformationActivity.start(CheckTeacherOrStudentActivity.this, id, String.valueOf(bean.baby_id), false, REQUEST_CODE_DETAIL);
                    } else if (userType == 2) {
                        BabyInformationActivity.start(CheckTeacherOrStudentActivity.this, String.valueOf(bean.baby_id), null, isMaster, REQUEST_CODE_DETAIL);
                    }
                } else if (roleType == TYPE_TEACHER) {
                    // In teacher mode items holds only teacher DataBeans; the tapped teacher's
                    // user_id opens their profile.
                    BabyTeacherListResponse.DataBean bean = (BabyTeacherListResponse.DataBean) items.get(position);
                    PersonalInformationActivity.start(CheckTeacherOrStudentActivity.this, String.valueOf(bean.user_id), dynamicType);
                }
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {

            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Teacher requests always reload the whole list. A student request that is not a reset, made
     * after the last page, only switches the footer to no-more-data.
     */
    private void requestData(boolean isReset) {
        if (userType == 1) {
            if (roleType == TYPE_TEACHER) {
                requestBabyTeachers();
            } else {
                // isReset skips the isLastPage check, so a refresh still fetches page 1 after the
                // end has been reached.
                if (isReset || !isLastPage) {
                    requestBabyClassmates(isReset);
                } else {
                    loadMoreWrapper.showNoMoreData();
                }
            }
        } else if (userType == 2) {
            if (roleType == TYPE_TEACHER) {
                requestClassTeachers();
            } else {
                if (isReset || !isLastPage) {
                    requestClassStudents(isReset);
                } else {
                    loadMoreWrapper.showNoMoreData();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result leaves the current list as it is.
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == RESULT_OK) {
            requestData(true);
        }
    }

    @SuppressLint("CheckResult")
    private void requestClassStudents(boolean isReset) {
        // A reset asks for page 1 without touching the paging state, so a failed refresh keeps it.
        // After a response, currentPage follows the server's current_page.
        int requestPage = isReset ? 1 : currentPage + 1;
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class).getClassStudentList(id, requestPage, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe((Consumer<BabyClassmateResponse.DataBean>) data -> {
                    LoadDialog.dismiss();
                    // The spinner runs only after a swipe on an enabled layout, so it is stopped
                    // only in that case.
                    if (swipeRefreshLayout.isEnabled() && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // items is cleared on success rather than before the request, so a failed
                    // refresh keeps the old rows on screen.
                    if (isReset) {
                        items.clear();
                    }
                    if (data != null) {
                        // Example: with currentPage 2, a load-more requests page 3, and a reply
                        // with current_page 3 moves currentPage to 3. A null data leaves the
                        // paging state unchanged.
                        currentPage = data.current_page;
                        if (data.items != null) {
                            // A full page means more may follow. With page_size 20, a 20-item page
                            // keeps paging open, while a 12-item page or null items marks the last
                            // page.
                            isLastPage = data.items.size() >= data.page_size ? false : true;
                            items.addAll(data.items);
                        } else {
                            isLastPage = true;
                        }
                    }
                    refreshAdapter();
                }, throwable -> {
                    // On failure items, currentPage and isLastPage are unchanged, and only the
                    // spinners are stopped before the message is shown.
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    if (swipeRefreshLayout.isEnabled() && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    showShortToast(throwable.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void requestBabyClassmates(final boolean isReset) {
        // Uses the same page rule as requestClassStudents, but calls the parent endpoint keyed by
        // baby id, with a different argument order.
        int requestPage = isReset ? 1 : currentPage + 1;
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class)
                .getBabyClassmateInfo(id, GlobalTokenHolder.getToken(), requestPage)
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe((Consumer<BabyClassmateResponse.DataBean>) data -> {
                    LoadDialog.dismiss();
                    if (swipeRefreshLayout.isEnabled() && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    if (isReset) {
                        items.clear();
                    }
                    if (data != null) {
                        currentPage = data.current_page;
                        if (data.items != null) {
                            items.addAll(data.items);
                            isLastPage = data.items.size() >= data.page_size ? false : true;
                        } else {
                            isLastPage = true;
                        }
                    }
                    refreshAdapter();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    if (swipeRefreshLayout.isEnabled() && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    showShortToast(throwable.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void requestClassTeachers() {
        // Loads the class's teachers in one unpaged call; each success replaces items completely.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(TeacherApi.class).getClassTeacherList(id, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe((Consumer<List<BabyTeacherListResponse.DataBean>>) data -> {
                    LoadDialog.dismiss();
                    // The empty view is set here because refreshAdapter returns before its own
                    // empty-view call in teacher mode. It is shown for a null or empty reply.
                    LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_list, (data != null && !data.isEmpty()) ? false : true);
                    items.clear();
                    if (data != null && !data.isEmpty()) {
                        items.addAll(data);
                    }
                    refreshAdapter();
                }, throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    @SuppressLint("CheckResult")
    private void requestBabyTeachers() {
        // Same flow as requestClassTeachers, but through the parent endpoint keyed by baby id.
        LoadDialog.show(this);
        RetrofitManager.getInstance().get(ParentApi.class).getBabyTeacherList(id, GlobalTokenHolder.getToken())
                .compose(RxUtil.compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe((Consumer<List<BabyTeacherListResponse.DataBean>>) data -> {
                    LoadDialog.dismiss();
                    LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_list, (data != null && !data.isEmpty()) ? false : true);
                    items.clear();
                    if (data != null) {
                        items.addAll(data);
                    }
                    refreshAdapter();
                }, (Consumer<Throwable>) throwable -> {
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    showShortToast(throwable.getMessage());
                });
    }

    /**
     * The first call creates the adapter. Teacher mode attaches it directly, and later calls only
     * notify it. Student mode wraps it once in a LoadMoreWrapper and notifies the wrapper after
     * that.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<Object>(this, R.layout.item_check_teacher_or_student, items) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, Object item, int position) {
                    if (item instanceof BabyClassmateResponse.DataBean.ItemBean) {
                        bindStudent(holder, (BabyClassmateResponse.DataBean.ItemBean) item);
                    } else if (item instanceof BabyTeacherListResponse.DataBean) {
                        bindTeacher(holder, (BabyTeacherListResponse.DataBean) item);
                    }
                }
            };
            // Teacher mode returns here, skipping the wrapper, the footer and the empty-view
            // update below.
            if (roleType == TYPE_TEACHER) {
                recyclerView.setAdapter(adapter);
                return;
            }
        } else if (roleType == TYPE_TEACHER) {
            adapter.notifyDataSetChanged();
            return;
        }
        if (loadMoreWrapper == null) {
            loadMoreWrapper = new LoadMoreWrapper(this, adapter);
            loadMoreWrapper.setOnLoadListener(this);
            recyclerView.setAdapter(loadMoreWrapper);
        } else {
            loadMoreWrapper.notifyDataSetChanged();
        }
        // When isLastPage is set, for example after a 12-item page of size 20, the footer switches
        // to no-more-data.
        if (roleType == TYPE_STUDENT && isLastPage && loadMoreWrapper != null) {
            loadMoreWrapper.showNoMoreData();
        }
        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_list, items.isEmpty());
    }

    /**
     * The position line is a fixed label followed by position_display; bindTeacher uses the
     * position field instead.
     */
    private void bindStudent(CommonRecyclerViewHolder holder, BabyClassmateResponse.DataBean.ItemBean bean) {
        ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), bean.avatar);
        holder.setText(R.id.tv_name, bean.name);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("职位:");
        builder.append(bean.position_display);
        ((TextView) holder.getView(R.id.tv_position)).setText(builder);
    }

    private void bindTeacher(CommonRecyclerViewHolder holder, BabyTeacherListResponse.DataBean bean) {
        ImageLoader.loadImageCircle((ImageView) holder.getView(R.id.iv_head), bean.avatar);
        holder.setText(R.id.tv_name, bean.name);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("职位:");
        builder.append(bean.position);
        ((TextView) holder.getView(R.id.tv_position)).setText(builder);
    }

    @Override
    public void onRefresh() {
        // A swipe reloads students from page 1, and that reload ignores isLastPage.
        requestData(true);
    }

    @Override
    public void onRetry() {
        // A retry from the load-more footer restarts at page 1 rather than repeating the failed
        // page.
        requestData(true);
    }

    @Override
    public void onLoadMore() {
        // Load-more only applies to students. Past the last page it only refreshes the footer;
        // otherwise it requests currentPage + 1.
        if (roleType == TYPE_STUDENT) {
            if (loadMoreWrapper != null && isLastPage) {
                loadMoreWrapper.showNoMoreData();
            } else {
                requestData(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStudentRemoved(RemoveStudentEvent event) {
        // Acts only for a master on the class side. A non-empty studentId removes the first row
        // whose baby_id matches as a string; an empty id reloads from page 1.
        if (userType == 2 && isMaster) {
            if (!TextUtils.isEmpty(event.studentId)) {
                for (int i = 0, len = items.size(); i < len; i++) {
                    Object item = items.get(i);
                    if (item instanceof BabyClassmateResponse.DataBean.ItemBean) {
                        if (TextUtils.equals(String.valueOf(((BabyClassmateResponse.DataBean.ItemBean) item).baby_id), event.studentId)) {
                            // The loop breaks right after the removal because removing shifts
                            // later indexes and makes len stale. The inner adapter is told that
                            // row i was removed.
                            items.remove(item);
                            if (adapter != null) {
                                adapter.notifyItemRemoved(i);
                            }
                            LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_list, items.isEmpty());
                            break;
                        }
                    }
                }
            } else {
                requestData(true);
            }
        }
    }

    /**
     * Carries no members or targets, and with SOURCE retention it is dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface RoleType {

    }
}
