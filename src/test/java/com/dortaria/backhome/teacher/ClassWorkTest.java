package com.dortaria.backhome.teacher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.parent.activity.BabySchoolWorkActivity;
import com.dortaria.backhome.teacher.activity.AssignmentActivity;
import com.dortaria.backhome.teacher.activity.StudentClassDynamicActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homework and kindergarten posts, and the class timeline. */
public class ClassWorkTest extends TeacherTestSupport {

    @Test
    public void kindergartenTeacherPublishesPostWithImageToTheTimeline() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writePicture("leaf.png", 40, 30, Color.TRANSPARENT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        loginAs(TEACHER);
        StudentClassDynamicActivity timeline = openFromGrid(1, true, StudentClassDynamicActivity.class);
        assertShows(timeline, "大一班");
        assertShows(timeline, "今天学习了儿歌《小星星》");

        timeline.findViewById(R.id.btn_right).performClick();
        Intent toAssign = nextStarted(timeline);
        AssignmentActivity assign = launch(AssignmentActivity.class, toAssign);
        ((EditText) assign.findViewById(R.id.et_input)).setText("今天一起捡落叶");
        assign.findViewById(R.id.view_multi_image_selector).findViewWithTag("add").performClick();
        Intent toPicker = nextStarted(assign);
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, toPicker);
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        waitFor("images listed", () -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        shadowOf(assign).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assign.findViewById(R.id.btn_ok).performClick();
        waitForToast("动态发布成功");
        assertTrue(assign.isFinishing());
        shadowOf(timeline).receiveResult(toAssign, shadowOf(assign).getResultCode(), shadowOf(assign).getResultIntent());
        assertShows(timeline, "今天一起捡落叶");
        String page = backend("GET", "/api/v1/teacher/class/1/dynamic?token=" + tokenOf(TEACHER)).toString();
        assertTrue(page, page.matches(".*今天一起捡落叶[^}]*\"images\":\\[\"[^\"]+\"\\].*"));
    }

    @Test
    public void parentSeesTheClassTimelineOfTheBaby() {
        loginAs(PARENT);
        StudentClassDynamicActivity timeline = launch(StudentClassDynamicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentClassDynamicActivity.class)
                        .putExtra("baby_id", "1").putExtra("user_type", 1));
        assertShows(timeline, "今天学习了儿歌《小星星》");
        assertShows(timeline, "老师: 李芳");
    }

    @Test
    public void schoolTeacherAssignsHomeworkOnlyWithContentAndAFutureTime() {
        loginAs(SCHOOL_TEACHER);
        BabySchoolWorkActivity works = openFromGrid(1, false, BabySchoolWorkActivity.class);
        assertShows(works, "完成数学练习册第12页。");
        works.findViewById(R.id.btn_right).performClick();
        AssignmentActivity assign = launch(AssignmentActivity.class, nextStarted(works));
        assertShows(assign, "数学");

        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -1);
        assign.onTimeSelect(past.getTime(), null);
        waitForToast("完成时间不能早于当前时间");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assign.onTimeSelect(tomorrow.getTime(), null);
        assign.findViewById(R.id.btn_ok).performClick();
        waitForToast("请输入作业内容");

        ((EditText) assign.findViewById(R.id.et_input)).setText("背诵乘法口诀");
        assign.findViewById(R.id.btn_ok).performClick();
        waitForToast("布置作业成功");
        assertEquals(Activity.RESULT_OK, shadowOf(assign).getResultCode());
        String day = backend("GET", "/api/v1/teacher/class/2/work?token=" + tokenOf(SCHOOL_TEACHER)).toString();
        assertTrue(day, day.contains("背诵乘法口诀") && day.contains("\"subject\":\"数学\""));
    }

    @Test
    public void teacherDeletesOwnPostAfterConfirming() {
        loginAs(TEACHER);
        StudentClassDynamicActivity timeline = openFromGrid(1, true, StudentClassDynamicActivity.class);
        inRow(timeline, "今天学习了儿歌《小星星》", R.id.fl_operation).performClick();
        waitFor("the operation popup", () -> popupOf(timeline) != null && popupOf(timeline).isShowing());
        popupOf(timeline).getContentView().findViewById(R.id.tv_delete).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_positive_button).performClick();
        waitFor("the post removed", () -> texts(timeline).contains("户外活动：认识秋天的树叶。"));
        String page = backend("GET", "/api/v1/teacher/class/1/dynamic?token=" + tokenOf(TEACHER)).toString();
        assertTrue(page, !page.contains("小星星"));
    }

    /** The screen's operation popup (kept in its field "popupWindow"). */
    static android.widget.PopupWindow popupOf(Activity activity) {
        try {
            java.lang.reflect.Field f = activity.getClass().getDeclaredField("popupWindow");
            f.setAccessible(true);
            return (android.widget.PopupWindow) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
