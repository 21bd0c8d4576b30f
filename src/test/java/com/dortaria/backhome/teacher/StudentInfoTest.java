package com.dortaria.backhome.teacher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dortaria.backhome.R;
import com.dortaria.backhome.parent.activity.BabyInformationActivity;
import com.dortaria.backhome.teacher.activity.StudentParentInfoActivity;
import com.dortaria.backhome.teacher.activity.StudentPositionSettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A student's parents and a student's positions. */
public class StudentInfoTest extends TeacherTestSupport {

    private static StudentParentInfoActivity parents(String babyId, String studentId) {
        return launch(StudentParentInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), StudentParentInfoActivity.class)
                .putExtra("baby_id", babyId).putExtra("student_id", studentId));
    }

    @Test
    public void teacherSeesTheStudentsParentsAndDialsOne() {
        loginAs(SCHOOL_TEACHER);
        StudentParentInfoActivity screen = parents("4", null);
        assertShows(screen, "陈静");
        assertShows(screen, "妈妈");
        inRow(screen, "陈静", R.id.iv_dial).performClick();
        Intent dial = nextStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13800000004"), dial.getData());
    }

    @Test
    public void parentSeesAClassmatesParentsButATeacherNotAStrangersOnes() {
        loginAs(PARENT);
        assertShows(parents("1", "3"), "陈静");

        loginAs(TEACHER);
        parents("4", null);
        waitForToast("您不是该班级的老师");
    }

    @Test
    public void headTeacherSetsTheStudentsPositions() {
        loginAs(TEACHER);
        Activity home = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        BabyInformationActivity.start(home, "3", null, true, 1);
        BabyInformationActivity student = launch(BabyInformationActivity.class, nextStarted(home));
        assertShows(student, "陈小刚");
        student.findViewById(R.id.rl_position).performClick();
        Intent toPositions = nextStarted(student);
        assertEquals(StudentPositionSettingActivity.class.getName(), toPositions.getComponent().getClassName());
        StudentPositionSettingActivity positions = launch(StudentPositionSettingActivity.class, toPositions);
        tap(row(positions, "体育委员"));
        tap(row(positions, "小组长"));
        positions.findViewById(R.id.btn_ok).performClick();
        waitForToast("修改成功");
        assertEquals(Activity.RESULT_OK, shadowOf(positions).getResultCode());
        shadowOf(student).receiveResult(toPositions, Activity.RESULT_OK, null);
        assertShows(student, "体育委员");
        String detail = backend("GET", "/api/v1/teacher/student/3/view?token=" + tokenOf(TEACHER)).toString();
        assertTrue(detail, detail.contains("sports") && detail.contains("group_leader"));
    }

    @Test
    public void positionsOfAStudentOfAnotherSchoolAreRefused() {
        loginAs(TEACHER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentPositionSettingActivity.class)
                .putExtra("baby_id", "4");
        StudentPositionSettingActivity positions = launch(StudentPositionSettingActivity.class, intent);
        tap(row(positions, "班长"));
        positions.findViewById(R.id.btn_ok).performClick();
        waitForToast("您不是该班级的老师");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(positions).getResultCode());
    }
}
