package com.dortaria.backhome.community;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.community.activity.ChooseTopicActivity;
import com.dortaria.backhome.community.activity.CommunityMainActivity;
import com.dortaria.backhome.community.activity.PublishDynamicActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishDynamicTest extends CommunityTestSupport {

    private static CommunityMainActivity openFeed() {
        return startedBy(a -> CommunityMainActivity.start(a, 2, "parent", "1", null), CommunityMainActivity.class);
    }

    @Test
    public void publishTextWithTopicAndTwoPictures() throws Exception {
        loginAs(PARENT);
        writePicture("kite.png", 64, 48, Color.RED);
        writePicture("park.png", 64, 48, Color.GREEN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        CommunityMainActivity feed = openFeed();
        textView(feed, "周末带小明去公园放风筝");
        feed.findViewById(R.id.btn_right).performClick();
        PublishDynamicActivity publish = launch(PublishDynamicActivity.class, nextStarted(feed));

        // The topic picker lists the school topics and hands the tapped one back
        publish.findViewById(R.id.rl_choose_topic).performClick();
        ChooseTopicActivity chooser = launch(ChooseTopicActivity.class, shadowOf(publish).getNextStartedActivityForResult().intent);
        tap(row(chooser, "亲子时光"));
        returnResult(publish, chooser);
        assertShows(publish, "亲子时光");

        // two pictures from the device's storage through the picker
        publish.findViewById(R.id.view_multi_image_selector).findViewWithTag("add").performClick();
        waitFor("the picker", () -> shadowOf(publish).peekNextStartedActivityForResult() != null);
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, shadowOf(publish).getNextStartedActivityForResult().intent);
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        waitFor("the pictures", () -> grid.getAdapter().getCount() == 3);   // the camera cell and two pictures
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        textView(picker, "完成(2/9)").performClick();
        returnResult(publish, picker);

        ((EditText) publish.findViewById(R.id.et_input)).setText("放风筝啦");
        assertShows(publish, "4");                        // the live count of characters
        publish.findViewById(R.id.btn_publish).performClick();
        waitForToast("发布成功");
        assertTrue(publish.isFinishing());

        JsonObject post = backend("GET", "/api/v1/post/detail/5?token=" + me()).getAsJsonObject("data");
        assertEquals("放风筝啦", post.get("content").getAsString());
        assertEquals("亲子时光", post.getAsJsonObject("topic").get("name").getAsString());
        JsonArray images = post.getAsJsonArray("image");
        assertEquals(2, images.size());
        assertTrue(images.get(0).getAsString().contains("/files/images/"));
        textView(feed, "放风筝啦");                        // the open feed shows the new post

        // a feed opened later shows it once, and no error
        feed.finish();
        ShadowToast.reset();
        CommunityMainActivity later = openFeed();
        textView(later, "周末带小明去公园放风筝");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, texts(later).stream().filter(t -> t.contains("放风筝啦")).count());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anEmptyPostIsRefused() {
        loginAs(TEACHER);
        PublishDynamicActivity publish = startedBy(a -> PublishDynamicActivity.start(a, 2, "teacher", null, null), PublishDynamicActivity.class);
        publish.findViewById(R.id.btn_publish).performClick();
        waitForToast("请输入内容");
        assertEquals(2, backend("GET", "/api/v1/post/refresh?page=1&type=2&role=teacher&token=" + me())
                .getAsJsonObject("data").getAsJsonArray("item").size());
    }

    @Test
    public void aFailedUploadIsReportedAndNothingIsSent() throws Exception {
        loginAs(TEACHER);
        writePicture("slide.png", 64, 48, Color.YELLOW);
        PublishDynamicActivity publish = startedBy(a -> PublishDynamicActivity.start(a, 2, "teacher", null, null), PublishDynamicActivity.class);
        Intent picked = new Intent();
        picked.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, new java.util.ArrayList<>(java.util.Collections.singletonList(
                new File(Environment.getExternalStorageDirectory(), "DCIM/slide.png").getAbsolutePath())));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        publish.findViewById(R.id.view_multi_image_selector).findViewWithTag("add").performClick();
        waitFor("the picker", () -> shadowOf(publish).peekNextStartedActivityForResult() != null);
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        ((EditText) publish.findViewById(R.id.et_input)).setText("滑梯");
        stubserver.StubServer.get(PORT).stop();                 // the server can't be reached
        publish.findViewById(R.id.btn_publish).performClick();
        waitForToast("上传失败");
        assertTrue(!publish.isFinishing());
    }
}
