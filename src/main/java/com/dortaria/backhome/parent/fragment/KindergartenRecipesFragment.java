/*
 * Shows a week of kindergarten recipes in a pull-to-refresh list, for either a parent or a
 * teacher. newInstance packs role, week type and baby id into the arguments, onCreate reads and
 * validates them, and onViewCreated sets up the list and starts the first load. loadRecipes picks
 * the parent or teacher API by role and refills the shared dataList, which refreshAdapter binds to
 * the list through an adapter that is built once and then kept. Each row is a RecipesView driven
 * by dataSetListener, which turns one day's data into a group title and its meal entries.
 */
package com.dortaria.backhome.parent.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.config.DynamicParamConfig;
import com.dortaria.backhome.fragment.BaseFragment;
import com.dortaria.backhome.parent.api.ParentApi;
import com.dortaria.backhome.parent.api.result.BabyRecipesResponse;
import com.dortaria.backhome.parent.widget.RecipesView;
import com.dortaria.backhome.teacher.api.TeacherApi;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class KindergartenRecipesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{
    public static final String TYPE_THIS_WEEK = "this";
    public static final String TYPE_NEXT_WEEK = "next";
    private static final String TAG = "KindergartenRecipes";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * These three are set once in onCreate from the arguments and read by loadRecipes on every
     * load.
     */
    private String role;
    private String type;
    private String babyId;

    private CommonRecyclerViewAdapter<BabyRecipesResponse.DataBean> adapter;
    /**
     * Owned by this fragment and handed to the adapter by reference, so it is cleared and refilled
     * in place and never replaced.
     */
    private final List<BabyRecipesResponse.DataBean> dataList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            // Arguments are required, so the fragment must be created through newInstance or with
            // an equivalent bundle.
            throw new IllegalArgumentException("should pass the parameter");
        }
        // 获取角色 [家长 or 教师]
        role = arguments.getString("role");
        // [本周食谱 or 下周食谱]
        type = arguments.getString("type");
        // 获取宝宝id
        babyId = arguments.getString("baby_id");

        // 检验参数
        if (TextUtils.isEmpty(role)) {
            throw new NullPointerException("role cannot be null or empty");
        }
        // Only the two literal role strings are accepted; any other non-empty role fails here,
        // before any view exists.
        if (!(TextUtils.equals(role, "parent")
                || TextUtils.equals(role, "teacher"))) {
            throw new IllegalArgumentException("role must be ROLE_PARENT or ROLE_TEACHER");
        }

        // Only the parent request sends babyId, so a teacher may pass null or empty.
        if (TextUtils.equals(role, "parent") && TextUtils.isEmpty(babyId)) {
            throw new NullPointerException("babyId cannot be null or empty when role is ROLE_PARENT");
        }

        // type goes to the server as is, so it must be one of the two week constants, "this" or
        // "next".
        if (TextUtils.isEmpty(type)
                || !(TextUtils.equals(type, TYPE_THIS_WEEK)
                || TextUtils.equals(type, TYPE_NEXT_WEEK))) {
            throw new IllegalArgumentException("the type parameter must be TYPE_THIS_WEEK or TYPE_NEXT_WEEK");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kindergarten_recipes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View rootView = getView();
        if (rootView == null) {
            throw new NullPointerException("root view cannot be null");
        }
        /**
         * 初始化列表
         */
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_recipes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        registerRefreshListener();
        loadRecipes();
    }

    private void registerRefreshListener() {
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * 获取幼儿园食谱
     */
    private void loadRecipes() {
        // The spinner is turned on for every load, including the first one that no pull started;
        // both callbacks below turn it off again.
        refreshLayout.setRefreshing(true);
        Consumer<List<BabyRecipesResponse.DataBean>> onSuccess = dataBeans -> {
            //关闭刷新状态
            if (refreshLayout.isRefreshing()) {refreshLayout.setRefreshing(false);}
            // Clearing before adding replaces the whole list, so a refresh never appends to the
            // previous rows.
            dataList.clear();
            if (dataBeans != null) {
                dataList.addAll(dataBeans);
                refreshAdapter();
            }
        };
        Consumer<Throwable> onError = throwable -> {
            Timber.tag(TAG).e(throwable);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            // The throwable's message is shown to the user unchanged.
            showShortToast(throwable.getMessage());
        };

        // A role other than these two would send no request, but onCreate already rejects such
        // roles.
        if (TextUtils.equals(role, "parent")) {
            // Parents ask for one baby's recipes; the teacher branch asks for school recipes with
            // only the week type. Both send the token from GlobalTokenHolder, and whatever
            // ResponseHandler.handleResponse returns is the list that onSuccess receives.
            RetrofitManager.getInstance()
                    .get(ParentApi.class)
                    .getBabyRecipes(babyId, type, GlobalTokenHolder.getToken())
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(onSuccess, onError);
        }
        else if (TextUtils.equals(role, "teacher")) {
            RetrofitManager.getInstance()
                    .get(TeacherApi.class)
                    .getSchoolRecipes(type, GlobalTokenHolder.getToken())
                    .compose(RxUtil.compose(this))
                    .map(ResponseHandler::handleResponse)
                    .subscribe(onSuccess, onError);
        }
    }

    private void refreshAdapter() {
        // The adapter is created on the first successful load and holds dataList by reference.
        // Later loads notify it, or attach it to a recreated list view.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<BabyRecipesResponse.DataBean>(getActivity(), R.layout.item_recipes, dataList) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, BabyRecipesResponse.DataBean data, int position) {
                    RecipesView recipesView = holder.getView(R.id.view_recipes);
                    recipesView.setOnDataSetListener(dataSetListener);
                    recipesView.setData(data);
                }
            };
            recyclerView.setAdapter(adapter);
        }
        else if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }

        LayoutEmptyViewHelper.handleEmptyView(this, R.id.rv_recipes, dataList.isEmpty());
    }

    /**
     * Tells each RecipesView how to read one day: the day is a group titled by its date and week
     * fields, and each ContentBean in it is a child with a title and a list of strings.
     */
    private RecipesView.OnDataSetListener<BabyRecipesResponse.DataBean, BabyRecipesResponse.DataBean.ContentBean> dataSetListener
            = new RecipesView.OnDataSetListener<BabyRecipesResponse.DataBean, BabyRecipesResponse.DataBean.ContentBean>() {
        @Override
        public int getEmptyLayoutRes() {
            return R.layout.empty_recipes_item;
        }
        @Override
        public String formatGroupTitle(BabyRecipesResponse.DataBean data) {
            // For a date "D" and week "W" the title is "D W"; a null day gets an empty title.
            return data == null ? "" : data.date + " " + data.week;
        }

        @Override
        public int countChildren(BabyRecipesResponse.DataBean data) {
            // A null content list counts as zero children.
            return data.content == null ? 0 : data.content.size();
        }

        @Override
        public BabyRecipesResponse.DataBean.ContentBean getChildAt(BabyRecipesResponse.DataBean data, int position) {
            // Expects a non-null content list and a position below countChildren.
            return data.content.get(position);
        }

        @Override
        public String formatChildTitle(BabyRecipesResponse.DataBean.ContentBean child) {
            return child.type_display;
        }

        @Override
        public List<String> getChildContents(BabyRecipesResponse.DataBean.ContentBean child) {
            return child.content;
        }

        @Override
        public boolean isGroupEmpty(BabyRecipesResponse.DataBean data) {
            // A null day, a null content list and an empty content list all count as an empty
            // group.
            return data == null || data.content == null || data.content.isEmpty();
        }
    };

    @Override
    public void onRefresh() {
        // A pull reloads with the same role, type and babyId fixed in onCreate.
        loadRecipes();
    }

    /**
     * The bundle keys here must match the ones onCreate reads; babyId may be null when the role is
     * teacher.
     */
    public static KindergartenRecipesFragment newInstance(@DynamicParamConfig.RoleType String role,
                                                          @RecipesType String type,
                                                          String babyId) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("role", role);
        args.putString("baby_id", babyId);
        KindergartenRecipesFragment fragment = new KindergartenRecipesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Limits the type argument of newInstance to the two week constants.
     */
    @StringDef({TYPE_THIS_WEEK, TYPE_NEXT_WEEK})
    @interface RecipesType {}
}
