package com.dortaria.backhome.community;

import android.Manifest;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.CropImageActivity;
import com.dortaria.backhome.community.activity.DynamicDetailActivity;
import com.dortaria.backhome.community.activity.PersonalDynamicActivity;
import com.dortaria.backhome.community.activity.PersonalInformationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PersonalTest extends CommunityTestSupport {

    @Test
    public void aPostersCardShowsTheirDataAndLeadsToTheirTimeline() {
        loginAs(PARENT);
        DynamicDetailActivity detail = startedBy(a -> DynamicDetailActivity.start(a, "1", 2), DynamicDetailActivity.class);
        row(detail, "今天孩子们在户外").findViewById(R.id.iv_head).performClick();
        PersonalInformationActivity card = launch(PersonalInformationActivity.class, nextStarted(detail));
        assertShows(card, "李老师");
        assertShows(card, "李芳");
        assertShows(card, "13800000002");
        assertEquals(View.GONE, card.findViewById(R.id.rl_dynamic).getVisibility());   // school posts
        touch(card.findViewById(R.id.rv_dynamic));      // the strip of pictures
        PersonalDynamicActivity timeline = launch(PersonalDynamicActivity.class, nextStarted(card));
        textView(timeline, "用心呵护每一个孩子");
        textView(timeline, "今天孩子们在户外");
        assertEquals(View.GONE, timeline.findViewById(R.id.iv_message).getVisibility());  // not one's own
    }

    @Test
    public void oneChangesOnesOwnCover() throws Exception {
        loginAs(PARENT);
        writePicture("sea.png", 80, 60, Color.BLUE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        PersonalDynamicActivity timeline = startedBy(a -> PersonalDynamicActivity.start(a, "1", 2), PersonalDynamicActivity.class);
        textView(timeline, "陪伴是最好的教育");
        textView(timeline, "周末带小明去公园放风筝");
        assertEquals(View.VISIBLE, timeline.findViewById(R.id.iv_message).getVisibility());

        timeline.findViewById(R.id.iv_cover).performClick();
        waitFor("the picker", () -> shadowOf(timeline).peekNextStartedActivityForResult() != null);
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, shadowOf(timeline).getNextStartedActivityForResult().intent);
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        waitFor("the picture", () -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        returnResult(timeline, picker);
        CropImageActivity crop = launch(CropImageActivity.class, shadowOf(timeline).getNextStartedActivityForResult().intent);
        textView(crop, "确定").performClick();
        returnResult(timeline, crop);
        waitFor("the new cover stored", () -> backend("GET", "/api/v1/user/home/1?token=" + me())
                .getAsJsonObject("data").getAsJsonObject("userInfo").get("cover_url").getAsString().contains("/files/images/"));
    }

    @Test
    public void anUnknownUsersCardShowsTheServersMessage() {
        loginAs(PARENT);
        startedBy(a -> PersonalInformationActivity.start(a, "99", 2), PersonalInformationActivity.class);
        waitForToast("用户不存在");
    }
}
