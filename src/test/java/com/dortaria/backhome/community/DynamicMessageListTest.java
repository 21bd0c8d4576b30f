package com.dortaria.backhome.community;

import android.content.Intent;

import com.dortaria.backhome.R;
import com.dortaria.backhome.community.activity.DynamicDetailActivity;
import com.dortaria.backhome.community.activity.DynamicMessageListActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class DynamicMessageListTest extends CommunityTestSupport {

    private static int noticesLeft() {
        return backend("GET", "/api/v1/post/notice?time=&page=1&token=" + me()).getAsJsonObject("data").get("total").getAsInt();
    }

    @Test
    public void messagesOpenTheirPostAndAreDeletedOneByOneOrAll() {
        loginAs(PARENT);
        // as the feed's new-message card starts it
        DynamicMessageListActivity messages = startedBy(a -> DynamicMessageListActivity.start(a, 2), DynamicMessageListActivity.class);
        assertShows(messages, "消息");
        textView(messages, "谢谢家长的支持。");
        tap(row(messages, "好羡慕，下次一起去！"));
        Intent detail = nextStarted(messages);
        assertEquals(DynamicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("dynamic_id"));

        row(messages, "谢谢家长的支持。").findViewById(R.id.iv_delete).performClick();
        waitForToast("清除成功");
        waitFor("the row gone", () -> !showing(messages, "谢谢家长的支持。"));
        assertEquals(2, noticesLeft());

        messages.findViewById(R.id.btn_right).performClick();        // 清空
        clickInDialog(R.id.tv_positive_button);
        waitFor("all gone", () -> !showing(messages, "赞了你的动态") && !showing(messages, "好羡慕"));
        assertEquals(0, noticesLeft());
    }

    @Test
    public void clearingIsNotOfferedWhenThereIsNothingLeft() {
        loginAs("13800000004");      // a parent without messages
        DynamicMessageListActivity messages = startedBy(a -> DynamicMessageListActivity.start(a, 2), DynamicMessageListActivity.class);
        waitFor("the empty first page", () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(messages, "reachedEnd"));
        messages.findViewById(R.id.btn_right).performClick();
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
