package com.dortaria.backhome.community;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dortaria.backhome.R;
import com.dortaria.backhome.community.activity.PublishDynamicActivity;
import com.dortaria.backhome.community.activity.TopicDetailActivity;
import com.dortaria.backhome.community.activity.TopicListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TopicTest extends CommunityTestSupport {

    @Test
    public void topicGridOpensTheTopicsPostsPageByPage() {
        String teacher = tokenOf(TEACHER);
        for (int i = 1; i <= 10; i++) {
            send("POST", "/api/v1/post/publish", teacher, "{\"content\":\"活动花絮" + i + "\",\"type\":\"2\",\"role\":\"teacher\",\"topicId\":\"2\"}");
        }
        loginAs(PARENT);
        PublishDynamicActivity publish = startedBy(a -> PublishDynamicActivity.start(a, 2, "parent", "1", null), PublishDynamicActivity.class);
        ((EditText) publish.findViewById(R.id.et_input)).setText("今天下雨了");   // a post without topic, published before
        publish.findViewById(R.id.btn_publish).performClick();
        waitForToast("发布成功");
        ShadowToast.reset();
        // as the school tab's "更多" starts it
        TopicListActivity grid = startedBy(a -> TopicListActivity.launch(a, 2), TopicListActivity.class);
        textView(grid, "记录和宝贝在一起的美好时光");
        assertFalse(showing(grid, "邻里互助"));           // a household topic
        tap(row(grid, "校园活动"));
        TopicDetailActivity topic = launch(TopicDetailActivity.class, nextStarted(grid));
        assertShows(topic, "校园活动");
        textView(topic, "活动花絮10");
        RecyclerView list = topic.findViewById(R.id.rv_dynamic);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        textView(topic, "今天孩子们在户外");                 // the oldest post of the topic, on page 2
        assertEquals(13, list.getAdapter().getItemCount());  // the topic's 12 posts and the footer
        list.scrollToPosition(0);
        textView(topic, "活动花絮10");                       // page 1 is kept
        assertFalse(showing(topic, "今天下雨了"));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
