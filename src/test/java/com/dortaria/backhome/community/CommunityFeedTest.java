package com.dortaria.backhome.community;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.community.activity.CommunityMainActivity;
import com.dortaria.backhome.community.activity.DynamicMessageListActivity;
import com.dortaria.backhome.community.activity.PublishDynamicActivity;
import com.dortaria.backhome.community.activity.TopicDetailActivity;
import com.dortaria.backhome.community.activity.TopicListActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CommunityFeedTest extends CommunityTestSupport {

    private static CommunityMainActivity openFeedAsParent() {
        loginAs(PARENT);
        // as the school tab's "查看全部" starts it for a parent with baby 1
        return startedBy(a -> CommunityMainActivity.start(a, 2, "parent", "1", null), CommunityMainActivity.class);
    }

    @Test
    public void feedShowsTopicsNoticeAndPagedPostsAndFollowsNewOnes() {
        String teacher = tokenOf(TEACHER);
        for (int i = 1; i <= 10; i++) {
            send("POST", "/api/v1/post/publish", teacher, "{\"content\":\"班级日记" + i + "\",\"type\":\"2\",\"role\":\"teacher\"}");
        }
        CommunityMainActivity feed = openFeedAsParent();
        assertShows(feed, "校园动态");
        textView(feed, "亲子时光");
        textView(feed, "班级日记10");            // page 1: the ten newest posts
        row(feed, "班级日记10").findViewById(R.id.iv_like).performClick();
        waitFor("a like in the feed", () -> "1".equals(((android.widget.TextView) row(feed, "班级日记10").findViewById(R.id.tv_like_count)).getText().toString()));
        RecyclerView list = feed.findViewById(R.id.rv_index);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        textView(feed, "周末带小明去公园放风筝");   // page 2 appended at the end
        textView(feed, "没有更多数据了");

        // the 3 s poll shows, on the new-message card, a message that arrives while the feed is open
        send("POST", "/api/v1/post/2/comment", teacher, "{\"content\":\"风筝真漂亮\"}");
        textView(feed, "风筝真漂亮");
        feed.findViewById(R.id.card_new_msg_notify).performClick();
        assertEquals(DynamicMessageListActivity.class.getName(), nextStarted(feed).getComponent().getClassName());

        // pull to refresh loads page 1 again with a newer post on top
        send("POST", "/api/v1/post/publish", teacher, "{\"content\":\"新的一周开始了\",\"type\":\"2\",\"role\":\"teacher\"}");
        list.scrollToPosition(0);
        pullToRefresh(feed.findViewById(R.id.swipe_refresh_layout));
        textView(feed, "新的一周开始了");
        waitFor("refresh done", () -> !((SwipeRefreshLayout) feed.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void theSchoolTabsLatestPostsHeaderOpensTheFeedAndTheTopics() {
        loginAs(PARENT);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "王小明");
        waitFor("the latest posts header", () -> main.findViewById(R.id.tv_all) != null);
        main.findViewById(R.id.tv_all).performClick();
        CommunityMainActivity feed = launch(CommunityMainActivity.class, nextStarted(main));
        textView(feed, "周末带小明去公园放风筝");
        feed.findViewById(R.id.btn_right).performClick();
        assertEquals(PublishDynamicActivity.class.getName(), nextStarted(feed).getComponent().getClassName());

        main.findViewById(R.id.tv_dynamic_more).performClick();
        TopicListActivity topics = launch(TopicListActivity.class, nextStarted(main));
        tap(row(topics, "校园活动"));
        TopicDetailActivity topic = launch(TopicDetailActivity.class, nextStarted(topics));
        textView(topic, "今天孩子们在户外");
    }

    @Test
    public void theSchoolTabPollShowsTheRedDotOfAnInvitation() {
        loginAs("13800000004");      // a parent invited to look after baby 1
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "陈小刚");
        // the poll runs each time the school tab is shown again (every 30 s while it shows)
        main.findViewById(R.id.tab_myself).performClick();
        main.findViewById(R.id.tab_school).performClick();
        waitFor("the invitation's red dot", () -> {
            View dot = main.findViewById(R.id.view_new_invitation_notify);
            return dot != null && dot.isShown();
        });
    }
}
