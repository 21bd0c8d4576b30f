package com.dortaria.backhome.parent;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortaria.backhome.QRCodeInfoActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.parent.activity.BabyDetailActivity;
import com.dortaria.backhome.parent.event.BabyEvent;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The baby's profile: view, edit avatar, gender and birthday, QR card, remove. */
public class BabyDetailTest extends ParentTestSupport {

    /** BabyDetailActivity as SchoolFragment starts it. */
    private static BabyDetailActivity open(Activity home, int babyId) {
        BabyDetailActivity.start(home, babyId);
        return follow(home, BabyDetailActivity.class);
    }

    private static JsonObject detail(String token, int babyId) {
        return ok(backend("GET", "/api/v1/baby/" + babyId + "/detail?token=" + token)).getAsJsonObject("data");
    }

    @Test
    public void viewAndEditGenderBirthdayAvatar() throws Exception {
        EventBus.getDefault().removeStickyEvent(BabyEvent.class);
        String token = loginAs(PARENT);
        Activity home = launch(Activity.class, new Intent());
        BabyDetailActivity screen = open(home, 1);
        assertShows(screen, "王小明");
        assertShows(screen, "2019-05-12");
        assertShows(screen, "爸爸");
        assertShows(screen, "阳光幼儿园");
        assertShows(screen, "大一班");
        assertShows(screen, "101");

        click(screen, R.id.ll_baby_gender);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("gender saved", () -> detail(token, 1).get("gender").getAsInt() == 2);
        assertShows(screen, "女");

        click(screen, R.id.ll_baby_born_date);
        pick(2020, 3, 4);
        waitFor("birthday saved", () -> "2020-03-04".equals(detail(token, 1).get("birthday").getAsString()));
        assertShows(screen, "2020-03-04");

        pickAndCropAvatar(screen, () -> click(screen, R.id.ll_take_picture));
        waitFor("avatar saved", () -> detail(token, 1).get("avatar").getAsString().contains("/files/avatar/"));

        screen.finish();
        BabyEvent event = EventBus.getDefault().getStickyEvent(BabyEvent.class);
        assertEquals("type_modified", event.type);
        assertEquals(1, event.value);
    }

    @Test
    public void qrCardAndFutureBirthdayRefused() {
        String token = loginAs(PARENT);
        Activity home = launch(Activity.class, new Intent());
        BabyDetailActivity screen = open(home, 1);
        assertShows(screen, "王小明");
        // a class member cannot be removed: no menu
        assertEquals(View.GONE, screen.findViewById(R.id.iv_right).getVisibility());

        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        if (next.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            click(screen, R.id.ll_baby_born_date);
            pick(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH));
            waitForToast("宝宝生日不能晚于今天");
            assertEquals("2019-05-12", detail(token, 1).get("birthday").getAsString());
        }

        click(screen, R.id.ll_baby_qr_code);
        QRCodeInfoActivity card = follow(screen, QRCodeInfoActivity.class);
        assertShows(card, "姓名：王小明");
        assertShows(card, "小明");
    }

    @Test
    public void creatorRemovesBabyWithoutClass() {
        EventBus.getDefault().removeStickyEvent(BabyEvent.class);
        String token = loginAs(PARENT);
        int babyId = newBaby(token);
        Activity home = launch(Activity.class, new Intent());
        BabyDetailActivity screen = open(home, babyId);
        waitFor("menu", () -> screen.findViewById(R.id.iv_right).getVisibility() == View.VISIBLE);
        click(screen, R.id.iv_right);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView remove = popup.getContentView().findViewById(R.id.tv_remove);
        assertEquals("移除宝宝", remove.getText().toString());
        remove.performClick();
        waitForToast("删除成功");
        assertTrue(screen.isFinishing());
        BabyEvent event = EventBus.getDefault().getStickyEvent(BabyEvent.class);
        assertEquals("type_removed", event.type);
        assertEquals(babyId, event.value);
        assertEquals(2, backend("GET", "/api/v1/baby/myBaby?token=" + token).getAsJsonArray("data").size());
    }
}
