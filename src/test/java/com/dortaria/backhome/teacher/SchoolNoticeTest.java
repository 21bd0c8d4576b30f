package com.dortaria.backhome.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.notice.activity.SchoolNoticeActivity;
import com.dortaria.backhome.notice.activity.SchoolNoticeDetailActivity;
import com.dortaria.backhome.util.UserUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The school notice list, and a notice as a web page (from the list or from a push). */
public class SchoolNoticeTest extends TeacherTestSupport {

    @Test
    public void teacherOpensAnUnreadNoticeWhichIsThenMarkedRead() throws Exception {
        loginAs(SCHOOL_TEACHER);
        SchoolNoticeActivity list = openFromGrid(5, false, SchoolNoticeActivity.class);
        assertShows(list, "教研活动安排");
        assertShows(list, "期中家长会通知");
        assertTrue(inRow(list, "教研活动安排", R.id.iv_unread).isShown());
        tap(row(list, "教研活动安排"));
        Intent toDetail = nextStarted(list);
        assertEquals("4", toDetail.getStringExtra("notice_id"));
        assertEquals("teacher", toDetail.getStringExtra("role"));

        SchoolNoticeDetailActivity detail = launch(SchoolNoticeDetailActivity.class, toDetail);
        String page = loadedUrl(detail);
        assertTrue(page, page.endsWith("/h5/bulletin/4?id=4&role=teacher&token=" + UserUtil.getUserToken()));
        assertTrue(fetch(page).contains("周四下午数学组教研活动"));
        detail.finish();
        shadowOf(list).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor("the unread dot gone", () -> !inRow(list, "教研活动安排", R.id.iv_unread).isShown());
        String again = backend("GET", "/api/v1/bulletin/list?role=teacher&token=" + UserUtil.getUserToken()).toString();
        assertTrue(again, again.matches(".*教研活动安排[^}]*\"is_read\":true.*"));
    }

    @Test
    public void parentSeesParentNoticesOfTheBabysSchoolOnly() {
        loginAs(PARENT);
        Activity home = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        SchoolNoticeActivity.launch(home, 1, "1");
        SchoolNoticeActivity list = launch(SchoolNoticeActivity.class, nextStarted(home));
        assertShows(list, "秋季亲子运动会报名");
        assertShows(list, "国庆节放假通知");
        assertFalse(texts(list).contains("教研活动安排"));
    }

    @Test
    public void bulletinPushOpensTheNoticePage() throws Exception {
        loginAs(TEACHER);
        Context app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + PORT + "/h5/bulletin/1";
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":\"bulletin\",\"data\":{\"role\":\"teacher\",\"bulletin_id\":\"1\",\"url\":\"" + url + "\"}}"));
        Intent[] started = new Intent[1];
        waitFor("the notice page started", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(SchoolNoticeDetailActivity.class.getName(), started[0].getComponent().getClassName());
        SchoolNoticeDetailActivity detail = launch(SchoolNoticeDetailActivity.class, started[0]);
        assertTrue(fetch(loadedUrl(detail)).contains("国庆节期间放假七天"));
    }

    private static String loadedUrl(Activity activity) {
        String[] url = new String[1];
        waitFor("a page loaded", () -> {
            WebView web = find(activity.getWindow().getDecorView(), WebView.class);
            url[0] = web == null ? null : shadowOf(web).getLastLoadedUrl();
            return url[0] != null;
        });
        return url[0];
    }

    /** What the web view would get for that address. */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
