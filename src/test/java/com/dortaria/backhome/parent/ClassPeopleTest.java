package com.dortaria.backhome.parent;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.dortaria.backhome.R;
import com.dortaria.backhome.SetRemarkActivity;
import com.dortaria.backhome.community.activity.PersonalInformationActivity;
import com.dortaria.backhome.parent.activity.BabyAttendanceCheckingActivity;
import com.dortaria.backhome.parent.activity.BabyClassActivity;
import com.dortaria.backhome.parent.activity.BabyInformationActivity;
import com.dortaria.backhome.parent.activity.CheckTeacherOrStudentActivity;
import com.dortaria.backhome.teacher.activity.StudentParentInfoActivity;
import com.dortaria.backhome.teacher.activity.StudentPositionSettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The attendance calendar, the class card, teachers and classmates, and a classmate's or student's profile. */
public class ClassPeopleTest extends ParentTestSupport {

    @Test
    public void attendanceCalendarShowsTodayThenAnotherDay() {
        String token = loginAs(PARENT);
        // 王小红 goes to a primary school: the month's totals are shown
        BabyAttendanceCheckingActivity screen = fromGrid(1, 0, token, 2, false, BabyAttendanceCheckingActivity.class);
        assertShows(screen, "宝宝考勤");
        assertShows(screen, "07:45:21");
        assertShows(screen, "本月正常出勤");

        // a day of this month without records (7..22 never shows in another month's cells)
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int day = today >= 10 && today <= 12 ? 20 : 10;
        RecyclerView calendar = (RecyclerView) ((android.view.ViewGroup) screen.findViewById(R.id.view_calendar)).getChildAt(0);
        row(screen, R.id.rv_attendance, 0);
        ((View) textView(calendar, String.valueOf(day)).getParent()).performClick();
        assertShows(screen, "当天暂无考勤记录");
        assertFalse(texts(screen).toString().contains("07:45:21"));

        // the month picker goes to day 1 of the chosen month
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        click(screen, R.id.tv_date);
        pick(last.get(Calendar.YEAR), last.get(Calendar.MONTH) + 1);
        assertShows(screen, String.format(java.util.Locale.US, "%tY-%<tm", last));
        assertShows(screen, String.format(java.util.Locale.US, "%tY年%<tm月01日", last));
    }

    @Test
    public void kindergartenAttendanceHidesTotals() {
        String token = loginAs(PARENT);
        BabyAttendanceCheckingActivity screen = fromGrid(1, 0, token, 1, true, BabyAttendanceCheckingActivity.class);
        assertShows(screen, "接送记录");
        assertShows(screen, "07:55:10");
        assertFalse(texts(screen).toString().contains("本月正常出勤"));
    }

    @Test
    public void classCardTeachersClassmatesAndProfileWithParents() {
        String token = loginAs(PARENT);
        BabyClassActivity card = fromGrid(1, 2, token, 2, false, BabyClassActivity.class);
        assertShows(card, "一年级(1)班");
        click(card, R.id.tv_see_teacher);
        CheckTeacherOrStudentActivity teachers = follow(card, CheckTeacherOrStudentActivity.class);
        assertShows(teachers, "张伟");
        assertShows(teachers, "职位:班主任");
        row(teachers, R.id.rv_list, 0);
        tapRow(teachers.findViewById(R.id.rv_list), "张伟");
        Intent person = nextStarted(teachers);
        assertEquals(PersonalInformationActivity.class.getName(), person.getComponent().getClassName());

        click(card, R.id.tv_see_student);
        CheckTeacherOrStudentActivity mates = follow(card, CheckTeacherOrStudentActivity.class);
        row(mates, R.id.rv_list, 1);
        tapRow(mates.findViewById(R.id.rv_list), "陈小丽");
        BabyInformationActivity profile = follow(mates, BabyInformationActivity.class);
        assertShows(profile, "陈小丽");
        assertEquals(View.GONE, profile.findViewById(R.id.rl_no).getVisibility());
        click(profile, R.id.rl_parent);
        StudentParentInfoActivity parents = follow(profile, StudentParentInfoActivity.class);
        assertShows(parents, "陈静");
    }

    @Test
    public void classmatesArePagedTenAtATime() {
        String token = loginAs(PARENT);
        String teacher = tokenOf(TEACHER);
        for (int i = 0; i < 10; i++) {
            int id = ok(backend("POST", "/api/v1/baby/add?token=" + token + "&name=kid" + i + "&gender=1&birthday=2020-01-01&relation=father"))
                    .getAsJsonObject("data").get("baby_id").getAsInt();
            ok(backend("POST", "/api/v1/baby/" + id + "/classApply?token=" + token + "&authCode=K1A001"));
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"apply_id\":(\\d+)")
                .matcher(backend("GET", "/api/v1/teacher/class/1/apply/list?token=" + teacher).toString());
        StringBuilder ids = new StringBuilder();
        while (m.find()) {
            ids.append(ids.length() > 0 ? "," : "").append(m.group(1));
        }
        ok(backend("GET", "/api/v1/teacher/class/apply/pass?token=" + teacher + "&ids=" + ids));

        BabyClassActivity card = fromGrid(1, 3, token, 1, true, BabyClassActivity.class);
        click(card, R.id.tv_see_student);
        CheckTeacherOrStudentActivity mates = follow(card, CheckTeacherOrStudentActivity.class);
        // the seeded students and the ten new ones: a first page of 10, then the footer loads the rest
        row(mates, R.id.rv_list, 10);
        waitFor("second page", () -> rowCount(mates, R.id.rv_list) > 11);
        row(mates, R.id.rv_list, rowCount(mates, R.id.rv_list) - 2);
        assertShows(mates, "kid9");
    }

    @Test
    public void headTeacherSetsSeatNumberPositionsAndRemovesStudent() throws Exception {
        String token = loginAs(TEACHER);
        Activity management = launch(Activity.class, new Intent());
        CheckTeacherOrStudentActivity.start(management, 2, 2, true, "1", 2);
        CheckTeacherOrStudentActivity students = follow(management, CheckTeacherOrStudentActivity.class);
        assertShows(students, "管理学生");
        row(students, R.id.rv_list, 1);
        tapRow(students.findViewById(R.id.rv_list), "陈小刚");
        BabyInformationActivity profile = follow(students, BabyInformationActivity.class);
        assertShows(profile, "102");

        // seat number
        click(profile, R.id.rl_no);
        SetRemarkActivity remark = follow(profile, SetRemarkActivity.class);
        ((android.widget.EditText) remark.findViewById(R.id.et_input)).setText("7");
        click(remark, R.id.btn_right);
        returnResult(profile, remark);
        assertShows(profile, "7");
        assertEquals("7", ok(backend("GET", "/api/v1/teacher/student/3/view?token=" + token))
                .getAsJsonObject("data").get("room_num").getAsString());

        // positions: set elsewhere, the profile reloads when the setting screen returns OK
        click(profile, R.id.rl_position);
        Intent setting = nextStarted(profile);
        assertEquals(StudentPositionSettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals("3", setting.getStringExtra("baby_id"));
        ok(backend("POST", "/api/v1/teacher/student/3/modify?token=" + token, "{\"position\":[\"monitor\"]}"));
        shadowOf(profile).receiveResult(setting, Activity.RESULT_OK, new Intent());
        String monitor = ok(backend("GET", "/api/v1/teacher/student/3/view?token=" + token))
                .getAsJsonObject("data").get("position_display").getAsString();
        assertShows(profile, monitor);

        // remove from the class
        click(profile, R.id.iv_right);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_remove).performClick();
        waitForToast("移出班级成功");
        assertTrue(profile.isFinishing());
        returnResult(students, profile);
        waitFor("student gone", () -> rowCount(students, R.id.rv_list) == 2);
    }
}
