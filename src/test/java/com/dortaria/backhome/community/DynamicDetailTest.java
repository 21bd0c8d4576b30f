package com.dortaria.backhome.community;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.community.activity.CommunityMainActivity;
import com.dortaria.backhome.community.activity.DynamicDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DynamicDetailTest extends CommunityTestSupport {

    private static String countOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void comment(DynamicDetailActivity detail, String text) {
        EditText input = detail.findViewById(R.id.et_input);
        input.setText(text);
        detail.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void likeCommentReplyDeleteAndTheFeedFollows() {
        loginAs(PARENT);
        CommunityMainActivity feed = startedBy(a -> CommunityMainActivity.start(a, 2, "parent", "1", null), CommunityMainActivity.class);
        row(feed, "周末带小明去公园放风筝").performClick();
        DynamicDetailActivity detail = launch(DynamicDetailActivity.class, nextStarted(feed));
        View post = row(detail, "周末带小明去公园放风筝");
        assertEquals("2", countOf(post, R.id.tv_like_count));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_delete).getVisibility());   // one's own post

        // like, and the feed's count follows; like again takes it back
        post.findViewById(R.id.iv_like).performClick();
        waitFor("3 likes", () -> "3".equals(countOf(row(detail, "周末带小明"), R.id.tv_like_count)));
        waitFor("3 likes in the feed", () -> "3".equals(countOf(row(feed, "周末带小明"), R.id.tv_like_count)));
        row(detail, "周末带小明").findViewById(R.id.iv_like).performClick();
        waitFor("2 likes", () -> "2".equals(countOf(row(detail, "周末带小明"), R.id.tv_like_count)));

        // comment, then reply to another's comment
        row(detail, "周末带小明").findViewById(R.id.iv_comment).performClick();
        assertEquals("说点什么吧...", ((EditText) detail.findViewById(R.id.et_input)).getHint().toString());
        comment(detail, "下次叫上我们");
        textView(detail, "王建国: 下次叫上我们");
        waitFor("2 comments in the feed", () -> "2".equals(countOf(row(feed, "周末带小明"), R.id.tv_comment_count)));
        textView(detail, "好羡慕，下次一起去").performClick();
        assertEquals("回复小刚妈妈：", ((EditText) detail.findViewById(R.id.et_input)).getHint().toString());
        comment(detail, "一言为定");
        textView(detail, "王建国 回复 陈静: 一言为定");

        // tap one's own comment: delete it
        textView(detail, "下次叫上我们").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_delete).performClick();
        waitFor("the comment gone", () -> !showing(detail, "下次叫上我们"));
        waitFor("2 comments in the feed", () -> "2".equals(countOf(row(feed, "周末带小明"), R.id.tv_comment_count)));

        // delete the post: popup, confirm; the screen closes and the feed drops the post
        detail.findViewById(R.id.iv_delete).performClick();
        PopupWindow popup = ReflectionHelpers.getField(detail, "popupWindow");
        popup.getContentView().findViewById(R.id.ll_delete).performClick();
        clickInDialog(R.id.tv_positive_button);
        waitForToast("删除成功");
        assertTrue(detail.isFinishing());
        waitFor("the post gone from the feed", () -> !showing(feed, "周末带小明"));
        assertEquals(404, backend("GET", "/api/v1/post/detail/2?token=" + me()).get("code").getAsInt());
    }

    @Test
    public void emptyCommentIsRefusedAndOthersPostsCannotBeDeleted() {
        loginAs(PARENT);
        DynamicDetailActivity detail = startedBy(a -> DynamicDetailActivity.start(a, "1", 2), DynamicDetailActivity.class);
        row(detail, "今天孩子们在户外").findViewById(R.id.iv_comment).performClick();
        comment(detail, "   ");
        waitForToast("评论内容不能为空...");
        assertEquals(View.GONE, detail.findViewById(R.id.iv_delete).getVisibility());
        assertEquals(2, backend("GET", "/api/v1/post/detail/1?token=" + me()).getAsJsonObject("data").get("comments_count").getAsInt());
    }

    @Test
    public void aDeletedPostShowsTheServersMessage() {
        loginAs(PARENT);
        send("DELETE", "/api/v1/post/2/delete", me(), null);
        DynamicDetailActivity detail = startedBy(a -> DynamicDetailActivity.start(a, "2", 2), DynamicDetailActivity.class);
        waitForToast("动态不存在或已删除");
        assertFalse(showing(detail, "周末带小明"));
    }

    @Test
    public void aPostPublishedEarlierDoesNotJoinAnotherPostsDetail() {
        loginAs(PARENT);
        com.dortaria.backhome.community.activity.PublishDynamicActivity publish = startedBy(
                a -> com.dortaria.backhome.community.activity.PublishDynamicActivity.start(a, 2, "parent", "1", null),
                com.dortaria.backhome.community.activity.PublishDynamicActivity.class);
        ((EditText) publish.findViewById(R.id.et_input)).setText("今天下雨了");
        publish.findViewById(R.id.btn_publish).performClick();
        waitForToast("发布成功");
        org.robolectric.shadows.ShadowToast.reset();
        DynamicDetailActivity detail = startedBy(a -> DynamicDetailActivity.start(a, "1", 2), DynamicDetailActivity.class);
        textView(detail, "今天孩子们在户外");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor("answers", () -> { layout(detail); return true; });
        assertFalse(showing(detail, "今天下雨了"));
        assertEquals(0, org.robolectric.shadows.ShadowToast.shownToastCount());   // and no error
    }
}
