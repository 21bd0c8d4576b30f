package com.dortaria.backhome.receiver;

import android.app.Application;
import android.content.Intent;

import com.dortaria.backhome.AppTestSupport;
import com.dortaria.backhome.myself.activity.LoginActivity;
import com.dortaria.backhome.notice.activity.SchoolNoticeDetailActivity;
import com.dortaria.backhome.parent.activity.BabyAttendanceCheckingActivity;
import com.dortaria.backhome.parent.activity.BabySchoolWorkActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: a tapped notification opens the screen its type names; alias results reach the helper. */
public class PushTest extends AppTestSupport {

    private static Intent tap(String extra) {
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
        opened.addCategory(app.getPackageName());
        opened.setPackage(app.getPackageName());
        opened.putExtra("cn.jpush.android.EXTRA", extra);
        app.sendBroadcast(opened);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappedNotificationOpensTheScreenOfItsType() {
        Intent clock = tap("{\"type\":\"babyClock\",\"data\":{\"baby_id\":\"1\",\"school_type\":\"1\"}}");
        assertEquals(BabyAttendanceCheckingActivity.class.getName(), clock.getComponent().getClassName());
        assertEquals("1", clock.getStringExtra("baby_id"));
        assertTrue(clock.getBooleanExtra("kindergarten", false));
        assertTrue((clock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent work = tap("{\"type\":\"babyWork\",\"data\":{\"baby_id\":\"2\",\"school_type\":\"2\",\"date\":\"2026-12-16\"}}");
        assertEquals(BabySchoolWorkActivity.class.getName(), work.getComponent().getClassName());
        assertEquals("2026-12-16", work.getStringExtra("date"));
        assertEquals(1, work.getIntExtra("user_type", 0));

        Intent bulletin = tap("{\"type\":\"bulletin\",\"data\":{\"baby_id\":\"1\",\"role\":\"parent\",\"bulletin_id\":\"2\",\"url\":\"http://127.0.0.1/h5/bulletin/2\"}}");
        assertEquals(SchoolNoticeDetailActivity.class.getName(), bulletin.getComponent().getClassName());
        assertEquals("2", bulletin.getStringExtra("notice_id"));
        assertEquals("parent", bulletin.getStringExtra("role"));

        assertNull(tap("{\"type\":\"bulletin\",\"data\":{\"role\":\"parent\"}}"));
        assertEquals(LoginActivity.class.getName(), tap("{\"type\":\"other\",\"data\":{}}").getComponent().getClassName());
    }

    @Test
    public void aliasResultReachesTheTagAliasHelper() {
        List<String> logs = new ArrayList<>();
        Timber.Tree tree = new Timber.DebugTree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(tag + ": " + message);
            }
        };
        Timber.plant(tree);
        try {
            JPushInterface.setAlias(RuntimeEnvironment.getApplication(), 3, "13800000001");
            waitFor("alias result logged", () -> {
                for (String l : new ArrayList<>(logs)) {
                    if (l.startsWith("TagAliasOperatorHelper: alias operation result") && l.contains("13800000001")) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            Timber.uproot(tree);
        }
    }
}
