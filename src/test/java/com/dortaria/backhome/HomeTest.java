package com.dortaria.backhome;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.event.JoinSchoolEvent;
import com.dortaria.backhome.event.LoginEvent;
import com.dortaria.backhome.myself.activity.MoreServicesActivity;
import com.dortaria.backhome.myself.activity.MyWalletActivity;
import com.dortaria.backhome.myself.activity.SettingActivity;
import com.dortaria.backhome.myself.activity.UserDetailActivity;
import com.dortaria.backhome.myself.event.UserInfoChangedEvent;
import com.dortaria.backhome.parent.event.BabyEvent;
import com.dortaria.backhome.util.UserUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: tabs, the school tab for both roles, the myself tab. */
public class HomeTest extends AppTestSupport {

    @After
    public void dropStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    static boolean visible(MainActivity main, int id) {
        View v = main.findViewById(id);
        return v != null && v.isShown();
    }

    @Test
    public void tabsSwitchBackTwiceLeavesAndStaleUserIsRefreshed() {
        loginAs(PARENT);
        long stale = System.currentTimeMillis() - 61000;
        UserUtil.saveUserInfoLastUpdateTimestamp(stale);
        MainActivity main = launch(MainActivity.class, new Intent());
        waitFor("user refreshed", () -> UserUtil.getUserInfoLastUpdateTimestamp() > stale);
        assertShows(main, "王小明");

        main.findViewById(R.id.tab_myself).performClick();
        assertShows(main, "陪伴是最好的教育");
        assertEquals(1, main.getPosition());
        assertFalse(visible(main, R.id.rv_index));
        main.findViewById(R.id.tab_school).performClick();
        waitFor("school tab", () -> visible(main, R.id.rv_index));

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForToast("再按一次退出" + main.getString(R.string.app_name));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void recentUserIsNotRefreshed() {
        loginAs(PARENT);
        long recent = System.currentTimeMillis() - 30000;
        UserUtil.saveUserInfoLastUpdateTimestamp(recent);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "王小明");
        assertEquals(recent, UserUtil.getUserInfoLastUpdateTimestamp());
    }

    @Test
    public void parentSeesBabyCardStripGridAndAdvert() {
        loginAs(PARENT);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "阳光幼儿园大一班");
        List<String> texts = texts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("王小明", "王小红", "接送记录", "班级动态", "扫码解锁")));
        assertFalse(visible(main, R.id.ibtn_alarm));
        waitFor("advert", () -> visible(main, R.id.iv_advertisement));

        // the strip switches to the second baby, at a primary school: its grid has no recipes
        tapRow(main.findViewById(R.id.rv_baby), 1);
        assertShows(main, "实验小学一年级(1)班");
        assertTrue(texts(main).contains("宝宝作业"));
        assertFalse(texts(main).contains("学校食谱"));

        main.findViewById(R.id.iv_advertisement).performClick();
        Intent web = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewParameter p = (WebViewParameter) web.getSerializableExtra("parameters");
        assertTrue(p.url, p.url.endsWith("/h5/page/education"));
    }

    @Test
    public void teacherSeesSchoolGridAndAlarmButton() {
        loginAs(TEACHER);
        UserUtil.saveUserRoleType("老师", 2);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "班级管理");
        List<String> texts = texts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("接送记录", "学校食谱", "课表管理", "校园公告")));
        assertFalse(visible(main, R.id.card_info));
        assertFalse(visible(main, R.id.iv_advertisement));
        assertTrue(visible(main, R.id.ibtn_alarm));
    }

    @Test
    public void schoolTeacherSeesTheDotOfAPendingClassApplication() {
        String parentToken = backend("POST", "/api/v1/auth/login?phone=13800000004&password=" + PASSWORD)
                .getAsJsonObject("data").get("token").getAsString();
        backend("POST", "/api/v1/baby/5/classApply?authCode=P1C001&token=" + parentToken);
        loginAs("13800000003");
        UserUtil.saveUserRoleType("老师", 2);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "学生作业");
        RecyclerView grid = main.findViewById(R.id.rv_option);
        // primary school grid: class management (班级管理) is the third tile
        waitFor("application dot", () -> grid.getLayoutManager().findViewByPosition(2).findViewById(R.id.view_new_msg_notify).isShown());
        assertEquals("班级管理", ((android.widget.TextView) grid.getLayoutManager().findViewByPosition(2).findViewById(R.id.tv_option_text)).getText().toString());
    }

    @Test
    public void userWithoutRoleChoosesTeacherAndJoinSchoolEventReloads() {
        String token = loginAs("13800000005");
        MainActivity main = launch(MainActivity.class, new Intent());
        waitFor("role chooser", () -> visible(main, R.id.ll_empty_not_teacher_not_parent));
        main.findViewById(R.id.btn_teacher).performClick();
        waitFor("no school panel", () -> visible(main, R.id.ll_empty_school));
        assertEquals(2, UserUtil.getUserRoleType());

        // the school is joined on another screen, which posts JoinSchoolEvent
        backend("POST", "/api/v1/teacher/school/apply?authCode=SUN2024&token=" + token);
        EventBus.getDefault().postSticky(new JoinSchoolEvent());
        assertShows(main, "班级管理");
        assertFalse(visible(main, R.id.ll_empty_school));
        assertTrue(visible(main, R.id.ibtn_alarm));
    }

    @Test
    public void roleSwitchedFromTheTitleIsKept() {
        loginAs(TEACHER);
        MainActivity main = launch(MainActivity.class, new Intent());
        // a teacher in the parent role has no baby: the add-baby panel, with the role title
        waitFor("add-baby panel", () -> visible(main, R.id.ll_empty_baby));
        main.findViewById(R.id.tv_title).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_teacher).performClick();
        assertShows(main, "班级管理");
        assertEquals(2, UserUtil.getUserRoleType());

        MainActivity again = launch(MainActivity.class, new Intent());
        assertShows(again, "班级管理");
        assertFalse(visible(again, R.id.ll_empty_baby));
    }

    @Test
    public void babyWithoutClassGetsJoinPanelAndBabyAndLoginEventsReload() {
        String token = loginAs("13800000004");
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "陈乐乐");
        tapRow(main.findViewById(R.id.rv_baby), 2);
        assertShows(main, "未加入班级");
        waitFor("join-class panel", () -> visible(main, R.id.btn_add_class));

        backend("DELETE", "/api/v1/baby/5/remove?token=" + token);
        EventBus.getDefault().postSticky(new BabyEvent(BabyEvent.TYPE_REMOVED, 5));
        assertShows(main, "阳光幼儿园大一班");
        assertFalse(texts(main).contains("陈乐乐"));
        assertFalse(visible(main, R.id.btn_add_class));

        // a new log-in (LoginEvent) reloads too: the baby of the accepted invitation appears
        backend("GET", "/api/v1/baby/invite/1/consent?token=" + token);
        EventBus.getDefault().postSticky(new LoginEvent(UserUtil.getUserInfo()));
        assertShows(main, "王小明");
    }

    @Test
    public void redDotsShowInvitationsAndUnreadBulletinsAndPullToRefreshReloads() {
        String token = loginAs("13800000004");
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "陈小刚");
        waitFor("invitation dot", () -> visible(main, R.id.view_new_invitation_notify));
        RecyclerView grid = main.findViewById(R.id.rv_option);
        // kindergarten grid: the bulletin tile (校园公告) is the eighth
        waitFor("bulletin dot", () -> {
            View tile = grid.getLayoutManager().findViewByPosition(7);
            return tile != null && tile.findViewById(R.id.view_new_msg_notify).isShown();
        });
        assertFalse(grid.getLayoutManager().findViewByPosition(6).findViewById(R.id.view_new_msg_notify).isShown());

        // the invitation is accepted elsewhere; pulling the list down reloads babies and dots
        backend("GET", "/api/v1/baby/invite/1/consent?token=" + token);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        assertShows(main, "王小明");
        waitFor("invitation dot gone", () -> !visible(main, R.id.view_new_invitation_notify));
    }

    @Test
    public void myselfTabShowsProfileRowsAndReloadsOnChange() {
        String token = loginAs(PARENT);
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.tab_myself).performClick();
        assertShows(main, "小明爸爸");
        assertShows(main, "陪伴是最好的教育");

        int[] rows = {R.id.ll_my_info, R.id.option_setting, R.id.option_my_wallet, R.id.option_more_services};
        Class<?>[] screens = {UserDetailActivity.class, SettingActivity.class, MyWalletActivity.class, MoreServicesActivity.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }
        main.findViewById(R.id.option_education_platform_link).performClick();
        assertEquals(WebViewActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        backend("POST", "/api/v1/user/modify?token=" + token, "{\"signature\":\"今天也要开心\"}");
        EventBus.getDefault().postSticky(new UserInfoChangedEvent());
        assertShows(main, "今天也要开心");
    }
}
