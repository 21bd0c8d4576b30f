package com.dortaria.backhome;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dortaria.backhome.common.ZBarQRCodeScannerActivity;
import com.dortaria.backhome.myself.activity.OpenFunctionActivity;
import com.dortaria.backhome.notice.activity.SchoolNoticeActivity;
import com.dortaria.backhome.parent.activity.BabyAttendanceCheckingActivity;
import com.dortaria.backhome.parent.activity.BabyClassActivity;
import com.dortaria.backhome.parent.activity.BabyCourseActivity;
import com.dortaria.backhome.parent.activity.BabySchoolWorkActivity;
import com.dortaria.backhome.parent.activity.InviteSomebodyActivity;
import com.dortaria.backhome.parent.activity.KindergartenRecipesActivity;
import com.dortaria.backhome.parent.activity.SchoolIntroductionActivity;
import com.dortaria.backhome.parent.api.result.BabyDetailResponse;
import com.dortaria.backhome.teacher.activity.ClassManagementActivity;
import com.dortaria.backhome.teacher.activity.StudentAttendanceManagementActivity;
import com.dortaria.backhome.teacher.activity.StudentClassDynamicActivity;
import com.dortaria.backhome.teacher.activity.StudentKindergartenAttendanceManagementActivity;
import com.dortaria.backhome.util.OptionViewHelper;
import com.dortaria.backhome.util.UserRoleHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home function grid: every tile's screen, and the offer to open a function the baby lacks. */
public class FunctionGridTest extends AppTestSupport {

    private static Map<String, Class<?>> parentScreens() {
        Map<String, Class<?>> m = new HashMap<>();
        m.put("接送记录", BabyAttendanceCheckingActivity.class);
        m.put("宝宝考勤", BabyAttendanceCheckingActivity.class);
        m.put("班级动态", StudentClassDynamicActivity.class);
        m.put("宝宝作业", BabySchoolWorkActivity.class);
        m.put("学校食谱", KindergartenRecipesActivity.class);
        m.put("宝宝班级", BabyClassActivity.class);
        m.put("课程表", BabyCourseActivity.class);
        m.put("家长管理", InviteSomebodyActivity.class);
        m.put("学校简介", SchoolIntroductionActivity.class);
        m.put("校园公告", SchoolNoticeActivity.class);
        m.put("扫码解锁", ZBarQRCodeScannerActivity.class);
        return m;
    }

    private static Map<String, Class<?>> teacherScreens() {
        Map<String, Class<?>> m = new HashMap<>();
        m.put("接送记录", StudentKindergartenAttendanceManagementActivity.class);
        m.put("学生考勤", StudentAttendanceManagementActivity.class);
        m.put("班级动态", StudentClassDynamicActivity.class);
        m.put("学生作业", BabySchoolWorkActivity.class);
        m.put("学校食谱", KindergartenRecipesActivity.class);
        m.put("班级管理", ClassManagementActivity.class);
        m.put("课表管理", BabyCourseActivity.class);
        m.put("学校简介", SchoolIntroductionActivity.class);
        m.put("校园公告", SchoolNoticeActivity.class);
        return m;
    }

    @Test
    public void everyTileOpensTheScreenItsLabelNames() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BabyDetailResponse.DataBean baby = new BabyDetailResponse.DataBean();
        baby.baby_id = 1;
        baby.name = "王小明";
        baby.permissions = "1,2,3,4,5,6,7,8,9";
        baby.class_info = new BabyDetailResponse.DataBean.ClassInfoBean();
        baby.class_info.name = "大一班";
        int[] roles = {1, 2};
        boolean[] kindergarten = {true, false};
        for (int role : roles) {
            Map<String, Class<?>> screens = role == 1 ? parentScreens() : teacherScreens();
            for (boolean kg : kindergarten) {
                List<OptionViewHelper.OptionItem> tiles = OptionViewHelper.createOptionList(role, kg);
                assertEquals(role == 1 ? (kg ? 9 : 8) : (kg ? 7 : 6), tiles.size());
                for (int pos = 0; pos < tiles.size(); pos++) {
                    String label = tiles.get(pos).text;
                    UserRoleHelper.handleOptionClick(host, role, pos, baby, kg);
                    Intent opened = shadowOf(host).getNextStartedActivity();
                    String where = "role " + role + (kg ? " kindergarten" : " school") + " tile " + pos + " " + label;
                    assertEquals(where, screens.get(label).getName(), opened == null ? null : opened.getComponent().getClassName());
                }
            }
        }
    }

    @Test
    public void parentWithoutTheFunctionIsOfferedToOpenIt() {
        loginAs("13800000004");
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "陈小刚");
        // 陈小刚 has functions 1-3 only: the timetable tile (课程表, fifth) is not open
        tapRow(main.findViewById(R.id.rv_option), 4);
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.myself_function_not_open),
                ((android.widget.TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        dialog.findViewById(R.id.tv_positive_button).performClick();
        Intent open = nextStarted(main);
        assertEquals(OpenFunctionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("baby_id", 0));
        assertEquals("陈小刚", open.getStringExtra("baby_name"));
    }
}
