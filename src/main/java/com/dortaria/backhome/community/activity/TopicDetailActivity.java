/*
 * Shows the posts of one topic by hosting a DynamicFragment. The topic and a dynamic type of 1 or
 * 2 come from the launching intent, and any other input throws before the base onCreate runs.
 * Pull-to-refresh asks the fragment to reload, and the fragment reports back through
 * onLoadCompleted so the spinner can stop. The update, remove, like, add and comment callbacks
 * pass changes on to the fragment, but ignore any event whose sender name equals this class's
 * simple name.
 */
package com.dortaria.backhome.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;

import com.dortaria.backhome.R;
import com.dortaria.backhome.community.api.result.TopicBean;
import com.dortaria.backhome.community.fragment.DynamicFragment;
import com.dortaria.backhome.community.fragment.LoadCompletedListener;
import com.dortaria.backhome.community.util.DynamicHelper;
import com.dortaria.backhome.util.LayoutTitleViewHelper;

/**
 * 话题详情
 */
public class TopicDetailActivity extends BaseDynamicFragmentActivity implements LoadCompletedListener {

    private SwipeRefreshLayout swipeRefreshLayout;

    private TopicBean topic;
    private DynamicFragment dynamicFragment;
    private int dynamicType;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_topic_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and checked before super.onCreate, so a bad intent throws before any
        // base-class setup runs.
        topic = getIntent().getParcelableExtra("topic");
        if (topic == null) {
            throw new NullPointerException("topic can not be null");
        }
        // The -1 default makes a missing extra fail the same check as any value other than 1 or 2.
        dynamicType = getIntent().getIntExtra("dynamic_type", -1);
        if (dynamicType != 2 && dynamicType != 1) {
            throw new IllegalArgumentException("dynamicType must be TYPE_SCHOOL or TYPE_HOUSEHOLD");
        }
        super.onCreate(savedInstanceState);
        setupViews();
        setupRefresh();
    }

    private void setupViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this, topic.name);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);

        // The fragment gets the same topic and type that were validated in onCreate.
        // commitAllowingStateLoss lets the replace go through even if the activity state has
        // already been saved.
        dynamicFragment = DynamicFragment.newInstance(topic, dynamicType);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_dynamic_container, dynamicFragment)
                .commitAllowingStateLoss();
    }

    private void setupRefresh() {
        // Passing true marks this reload as a pull refresh, matching the fromPullRefresh flag that
        // onLoadCompleted checks.
        swipeRefreshLayout.setOnRefreshListener(() -> dynamicFragment.loadDynamicList(true));
    }

    @Override
    public void onLoadCompleted(boolean fromPullRefresh) {
        // A pull-refresh load, failed or not, clears the refresh indicator; a load-more does not.
        if (fromPullRefresh && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void updateDetail(String postID, String senderClsName) {
        // Events tagged with this activity's own simple name are skipped, so a change this screen
        // sent is not applied to the fragment a second time.
        if (TextUtils.equals(senderClsName, getClass().getSimpleName())) {
            return;
        }
        dynamicFragment.refreshDynamic(postID);
    }

    @Override
    public void removeDynamic(String postID, int positionInList, String senderClsName) {
        if (TextUtils.equals(senderClsName, getClass().getSimpleName())) {
            return;
        }
        if (dynamicFragment != null) {
            dynamicFragment.removeDynamic(postID);
        }
    }

    @Override
    public void updateLikeCount(String postID, int likeCount, String senderClsName) {
        if (TextUtils.equals(senderClsName, getClass().getSimpleName())) {
            return;
        }
        dynamicFragment.updateLike(postID, likeCount);
    }

    @Override
    public void addDynamic(String postId, int dynamicType, String senderClsName) {
        // The subscription is not sticky, so only posts created after this screen registered
        // arrive here; the fragment check is only a guard.
        if (TextUtils.equals(senderClsName, getClass().getSimpleName()) || dynamicFragment == null) {
            return;
        }
        // The event carries only the post id, so the full post is fetched first and inserted into
        // the fragment only when the detail arrives.
        DynamicHelper.loadDynamicDetail(this, postId, detail -> dynamicFragment.addDynamic(detail));
    }

    @Override
    public void removeComment(String postId, String commentId, int commentCount, String senderClsName) {
        if (TextUtils.equals(senderClsName, getClass().getSimpleName())) {
            return;
        }
        dynamicFragment.onCommentRemoved(postId, commentId, commentCount);
    }

    /**
     * The extra keys must match the ones read in onCreate, and dynamicType must be 1 or 2, or the
     * new activity throws on creation.
     */
    public static void launch(Context context, @NonNull TopicBean topic, int dynamicType) {
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra("topic", topic);
        intent.putExtra("dynamic_type", dynamicType);
        context.startActivity(intent);
    }
}
