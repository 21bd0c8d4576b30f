package com.dortaria.backhome.parent;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.parent.activity.BabySchoolWorkActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A day's homework for a parent and a teacher; previous and next day; deleting one's own. */
public class SchoolWorkTest extends ParentTestSupport {

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test
    public void parentSeesTodayPreviousAndNextDay() {
        String token = loginAs(PARENT);
        // 王小红's primary school class: homework, not the kindergarten's class dynamics
        BabySchoolWorkActivity screen = fromGrid(1, 1, token, 2, false, BabySchoolWorkActivity.class);
        assertShows(screen, "作业");
        assertShows(screen, "完成数学练习册第12页。");
        assertShows(screen, "完成时间: " + day(1) + " 18:00");
        assertShows(screen, "张伟");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.iv_next).getVisibility());
        assertEquals(View.GONE, row(screen, R.id.rv_dynamic, 0).findViewById(R.id.fl_operation).getVisibility());

        click(screen, R.id.iv_previous);
        assertShows(screen, day(-1));
        assertShows(screen, "口算练习20题。");
        assertFalse(texts(screen).contains("完成数学练习册第12页。"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_next).getVisibility());

        click(screen, R.id.iv_previous);
        assertShows(screen, "暂无数据");
        click(screen, R.id.iv_next);
        // each arrow sends its own request: wait for one day's answer before the next
        assertShows(screen, "口算练习20题。");
        click(screen, R.id.iv_next);
        assertShows(screen, "完成数学练习册第12页。");
    }

    @Test
    public void teacherDeletesOwnWorkAndKeepsChosenClassAcrossDates() {
        String token = loginAs("13800000003");
        BabySchoolWorkActivity screen = fromGrid(2, 1, token, 0, false, BabySchoolWorkActivity.class);
        TextView title = screen.findViewById(R.id.tv_title);
        waitFor("first class", () -> "一年级(1)班".contentEquals(title.getText()));
        assertShows(screen, "完成数学练习册第12页。");

        row(screen, R.id.rv_dynamic, 0).findViewById(R.id.fl_operation).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_delete).performClick();
        View confirm = dialogWith("是否要删除？");
        confirm.findViewById(R.id.tv_positive_button).performClick();
        assertShows(screen, "暂无数据");
        assertFalse(backend("GET", "/api/v1/teacher/class/2/work?token=" + token + "&date=" + day(0))
                .toString().contains("work_id"));

        // another class, then another day: the title and the list stay on the chosen class
        click(screen, R.id.tv_title);
        pick(1);
        waitFor("second class", () -> "一年级(2)班".contentEquals(title.getText()));
        click(screen, R.id.tv_date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pick(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH));
        assertShows(screen, day(-1));
        waitFor("reloaded", () -> !com.dortaria.backhome.widget.LoadDialog.isShowing());
        assertEquals("一年级(2)班", title.getText().toString());
    }
}
