/*
 * Lets the user pick a topic for a dynamic and returns it to the caller. start launches the screen
 * for a result with a dynamic_type extra. onCreate validates that extra, builds the list and
 * fetches the topics for that type from the server. Tapping a row puts the chosen TopicBean under
 * EXTRA_TOPIC and finishes with RESULT_OK. Swipe-to-refresh reruns the same fetch, which replaces
 * the contents of the topics list the adapter renders.
 */
package com.dortaria.backhome.community.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.application.GlobalTokenHolder;
import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.backhome.common.network.RetrofitManager;
import com.dortaria.backhome.common.network.util.ResponseHandler;
import com.dortaria.backhome.common.network.util.RxUtil;
import com.dortaria.backhome.community.api.DynamicApi;
import com.dortaria.backhome.community.api.result.TopicBean;
import com.dortaria.backhome.util.LayoutEmptyViewHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.widget.LoadDialog;
import com.dortaria.backhome.widget.decoration.SpaceItemDecoration;
import com.dortaria.lib.base.recyclerview.CommonRecyclerViewAdapter;
import com.dortaria.lib.base.recyclerview.base.CommonRecyclerViewHolder;
import com.dortaria.lib.base.recyclerview.utils.OnRecyclerViewItemClickListener;
import com.dortaria.lib.base.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ChooseTopicActivity extends BaseAppActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String EXTRA_TOPIC = "extra_topic";

    private static final String TAG = "ChooseTopicActivity";

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private final List<TopicBean> topics = new ArrayList<>();

    private int dynamicType;

    private CommonRecyclerViewAdapter<TopicBean> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra yields -1, so a launch without it, or with any value other than 1 or 2
        // such as 3, throws below. The check runs before super.onCreate, so an invalid launch
        // fails before the base class setup.
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != 2 && dynamicType != 1) {
            throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
        }
        super.onCreate(savedInstanceState);
        // Order matters: views must exist before listeners attach to them, and before the load
        // callbacks touch refreshLayout.
        initViews();
        setupListeners();
        loadTopics();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, getString(R.string.community_publish_dynamic_choose_topic));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent, R.color.colorPrimaryDark);
        recyclerView = (RecyclerView) findViewById(R.id.rv_topic);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Separates rows with a half-dp gap, converted to pixels for this screen's density.
        recyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dp2px(this, 0.5f), 0,
                SpaceItemDecoration.Model.Linear, SpaceItemDecoration.Orientation.Vertical));
    }

    private void setupListeners() {
        recyclerView.addOnItemTouchListener(new OnRecyclerViewItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {
                // NO_POSITION (-1) is returned when the holder was removed or the adapter is
                // mid-update. Returning early avoids topics.get(-1) throwing.
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent();
                // The cast selects the Parcelable overload of putExtra. It requires TopicBean to
                // be Parcelable at run time, or a ClassCastException is thrown.
                intent.putExtra(EXTRA_TOPIC, (Parcelable) topics.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder viewHolder) {
            }
        });
        refreshLayout.setOnRefreshListener(this);
    }

    private void loadTopics() {
        // The dialog is shown on every load, including refreshes, and both callbacks below dismiss
        // it.
        LoadDialog.show(this);
        // The response is unwrapped to a list by ResponseHandler.handleResponse. Any error raised
        // anywhere in the chain goes to the second lambda instead of the first.
        RetrofitManager.getInstance().get(DynamicApi.class)
                .getTopics(dynamicType, GlobalTokenHolder.getToken())
                .compose(RxUtil.<BaseResponse<List<TopicBean>>>compose(this))
                .map(ResponseHandler::handleResponse)
                .subscribe((List<TopicBean> list) -> {
                    LoadDialog.dismiss();
                    // Guarded because the first load is not started by a pull, so no refresh
                    // spinner is showing then.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    // The empty view is chosen from the fresh result, so a null or empty response
                    // shows it even if rows were displayed before.
                    LayoutEmptyViewHelper.handleEmptyView(ChooseTopicActivity.this, R.id.rv_topic, list == null || list.isEmpty());
                    // Clearing before adding makes a refresh replace the rows rather than append.
                    // For example, five old topics followed by a null response leave topics empty.
                    topics.clear();
                    if (list != null && !list.isEmpty()) {
                        topics.addAll(list);
                    }
                    updateAdapter();
                }, (Throwable throwable) -> {
                    // On failure the previous topics stay on screen; only the dialog and spinner
                    // are cleared and the error message is shown.
                    Timber.tag(TAG).e(throwable);
                    LoadDialog.dismiss();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    showShortToast(throwable.getMessage());
                });
    }

    private void updateAdapter() {
        // The adapter is built once, on the first successful load, over the topics field itself.
        // The else branch relies on the adapter reading that same list, since loads only clear and
        // refill it before notifying.
        if (adapter == null) {
            adapter = new CommonRecyclerViewAdapter<TopicBean>(this, R.layout.item_topic_list, topics) {
                @Override
                protected void convert(CommonRecyclerViewHolder holder, TopicBean topicBean, int position) {
                    holder.setText(R.id.tv_topic_name, topicBean.name);
                }
            };
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_choose_topic;
    }

    @Override
    public void onRefresh() {
        loadTopics();
    }

    /**
     * requestChooseTopic is the request code the caller's onActivityResult receives back along
     * with EXTRA_TOPIC.
     */
    public static void start(Activity activity, int dynamicType, int requestChooseTopic) {
        Intent intent = new Intent(activity, ChooseTopicActivity.class);
        intent.putExtra("dynamic_type", dynamicType);
        activity.startActivityForResult(intent, requestChooseTopic);
    }
}
