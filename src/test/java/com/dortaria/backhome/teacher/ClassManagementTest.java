package com.dortaria.backhome.teacher;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.parent.activity.CheckTeacherOrStudentActivity;
import com.dortaria.backhome.teacher.activity.ApplicationToJoinClassActivity;
import com.dortaria.backhome.teacher.activity.ClassCodeActivity;
import com.dortaria.backhome.teacher.activity.ClassManagementActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Class management, the join code and its QR code, and join-class applications. */
public class ClassManagementTest extends TeacherTestSupport {

    @Test
    public void headTeacherSeesClassWithPendingApplicationAndOpensItsPages() {
        loginAs(TEACHER);
        ClassManagementActivity screen = openFromGrid(3, true, ClassManagementActivity.class);
        assertShows(screen, "大一班");
        assertEquals("1", ((android.widget.TextView) inRow(screen, "大一班", R.id.tv_new_msg_count)).getText().toString());
        inRow(screen, "大一班", R.id.tv_see_student).performClick();
        Intent students = nextStarted(screen);
        assertEquals(CheckTeacherOrStudentActivity.class.getName(), students.getComponent().getClassName());
        assertEquals("1", students.getStringExtra("id"));
        inRow(screen, "大一班", R.id.tv_class_apply).performClick();
        assertEquals("1", nextStarted(screen).getStringExtra("class_id"));
    }

    @Test
    public void classTeacherWithoutHeadRoleGetsNoCodeOrApplications() {
        loginAs(SCHOOL_TEACHER);
        ClassManagementActivity screen = openFromGrid(2, false, ClassManagementActivity.class);
        assertShows(screen, "一年级(2)班");
        assertFalse(inRow(screen, "一年级(2)班", R.id.tv_class_code).isShown());
        assertTrue(inRow(screen, "一年级(1)班", R.id.tv_class_code).isShown());
    }

    @Test
    public void classCodeShowsQrThatIsRecognisedAndSaved() {
        loginAs(TEACHER);
        ClassCodeActivity screen = launch(ClassCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClassCodeActivity.class).putExtra("class_id", "1"));
        assertShows(screen, "K1A001");
        ImageView qr = screen.findViewById(R.id.iv_qr_code);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());

        qr.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("recognise offered", () -> dialog.findViewById(R.id.tv_recognize).isShown());
        dialog.findViewById(R.id.tv_recognize).performClick();
        waitForToast("K1A001");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        qr.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
        File dir = new File(Environment.getExternalStorageDirectory(), "School");
        waitFor("saved " + lastToast(), () -> ("图片已保存至" + dir.getAbsolutePath() + "文件夹").equals(lastToast()));
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void classCodeOfAnotherTeachersClassShowsTheServerMessage() {
        loginAs(TEACHER);
        launch(ClassCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClassCodeActivity.class).putExtra("class_id", "2"));
        waitFor("an error toast", () -> lastToast() != null);
        assertFalse(lastToast().contains("K1A001"));
    }

    @Test
    public void passingOneApplicationMovesTheBabyIntoTheClass() {
        loginAs(TEACHER);
        ApplicationToJoinClassActivity screen = launch(ApplicationToJoinClassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplicationToJoinClassActivity.class).putExtra("class_id", "1"));
        assertShows(screen, "陈乐乐");
        inRow(screen, "陈乐乐", R.id.tv_state).performClick();
        assertShows(screen, "已通过");
        JsonObject list = backend("GET", "/api/v1/teacher/class/1/student/index?token=" + tokenOf(TEACHER));
        assertTrue(list.toString(), list.toString().contains("陈乐乐"));
    }

    @Test
    public void deletingAnApplicationRemovesItsRowAndReloadsTheBadge() {
        loginAs(TEACHER);
        ApplicationToJoinClassActivity screen = launch(ApplicationToJoinClassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplicationToJoinClassActivity.class).putExtra("class_id", "1"));
        inRow(screen, "陈乐乐", R.id.iv_delete).performClick();
        waitFor("the row removed", () -> !texts(screen).contains("陈乐乐"));
        screen.finish();
        ClassManagementActivity classes = launch(ClassManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClassManagementActivity.class));
        waitFor("no badge", () -> !inRow(classes, "大一班", R.id.tv_new_msg_count).isShown());
        String left = backend("GET", "/api/v1/teacher/class/1/apply/list?token=" + tokenOf(TEACHER)).toString();
        assertTrue(left, left.contains("\"data\":[]"));
    }

    @Test
    public void batchModePassesAllSelectedAndRefusesAnEmptySelection() {
        String parent = tokenOf("13800000004");
        int babyId = backend("POST", "/api/v1/baby/add?name=%E9%99%88%E5%B0%8F%E4%B9%90&gender=1&birthday=2020-01-01&relation=mother&token=" + parent)
                .getAsJsonObject("data").get("baby_id").getAsInt();
        backend("POST", "/api/v1/baby/" + babyId + "/classApply?authCode=K1A001&token=" + parent);
        loginAs(TEACHER);
        ApplicationToJoinClassActivity screen = launch(ApplicationToJoinClassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplicationToJoinClassActivity.class).putExtra("class_id", "1"));
        assertShows(screen, "陈小乐");
        screen.findViewById(R.id.btn_right).performClick();
        screen.findViewById(R.id.btn_pass).performClick();
        waitForToast("请至少选中一项申请");
        screen.findViewById(R.id.ll_select_all).performClick();
        screen.findViewById(R.id.btn_pass).performClick();
        waitFor("both passed", () -> texts(screen).stream().filter("已通过"::equals).count() == 2);
        String students = backend("GET", "/api/v1/teacher/class/1/student/index?token=" + tokenOf(TEACHER)).toString();
        assertTrue(students, students.contains("陈乐乐") && students.contains("陈小乐"));
        // the passed ones are no longer selected: a new batch has nothing to delete
        ShadowToast.reset();
        screen.findViewById(R.id.btn_right).performClick();
        screen.findViewById(R.id.btn_delete).performClick();
        waitForToast("请至少选中一项申请");
    }
}
