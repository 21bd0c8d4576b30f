/*
 * Routes a tap on a feature tile to the screen behind it, chosen by user role, tile position and
 * whether the school is a kindergarten. Type 1 is handled as a parent: each tile first checks that
 * the child's permission string contains the tile's position plus one, and opens a dialog that
 * offers to enable the function when it does not. Type 2 is handled as a teacher, with no
 * permission check and no child id passed on. The non-kindergarten layouts have one tile fewer, so
 * from position 2 on each screen sits one position earlier than in the kindergarten layout. Type 5
 * and any unlisted type do nothing.
 */
package com.dortaria.backhome.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.dortaria.backhome.R;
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
import com.dortaria.backhome.widget.dialog.CommonConfirmDialog;

public class UserRoleHelper {

    /**
     * position is the zero-based tile index. data must be non-null for type 1, because every
     * parent branch reads data.permissions, while teacher branches never read it. typeKindergarten
     * picks between the two tile layouts.
     */
    public static void handleOptionClick(Activity activity, int type, int position, BabyDetailResponse.DataBean data, boolean typeKindergarten) {
        switch (type) {
            case 1://家长
                switch (position) {
                    case 0:
                        //考勤签到
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(0 + 1))) {
                            // The last argument is true only when a school is attached and its
                            // type is 1; a null school gives false.
                            BabyAttendanceCheckingActivity.start(activity, String.valueOf(data.baby_id), data.school == null ? false : data.school.type == 1 ? true : false);
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;

                    case 1:
                        //校园功课
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(1 + 1))) {
                            if (typeKindergarten) {
                                // Parents open the class dynamic screen in mode 1 with the child
                                // id; teachers open it in mode 2 with null.
                                StudentClassDynamicActivity.start(activity, String.valueOf(data.baby_id), 1);
                            } else {

                                // type is 1 in this branch, so the schoolwork screen gets the
                                // parent mode together with the same school-type flag used for
                                // attendance.
                                BabySchoolWorkActivity.start(activity, String.valueOf(data.baby_id), type, data.school == null ? false : data.school.type == 1 ? true : false);
                            }
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;
                    case 2:
                        //每日一食
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(2 + 1))) {
                            if (typeKindergarten) {
                                // The "parent" role string goes with the child id; the teacher
                                // branch passes "teacher" and null.
                                KindergartenRecipesActivity.launch(activity, "parent", String.valueOf(data.baby_id));
                            } else {
                                // Reads data.class_info.name, so class_info must be set when this
                                // tile is tapped outside a kindergarten.
                                BabyClassActivity.start(activity,String.valueOf(data.baby_id), data.class_info.name);
                            }
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;
                    case 3:
                        //课程设置
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(3 + 1))) {
                            if (typeKindergarten) {
                                BabyClassActivity.start(activity,String.valueOf(data.baby_id), data.class_info.name);
                            } else {
                                BabyCourseActivity.start(activity, type, String.valueOf(data.baby_id));
                            }
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;
                    case 4:
                        //课程表
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(4 + 1))) {
                            if (typeKindergarten) {
                                BabyCourseActivity.start(activity, type, String.valueOf(data.baby_id));
                            } else {
                                // is_self_created is passed on unchanged to the invite screen.
                                InviteSomebodyActivity.launch(activity, String.valueOf(data.baby_id),data.is_self_created);
                            }
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;
                    case 5:
                        //拉人进群
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(5 + 1))) {
                            if (typeKindergarten) {
                                InviteSomebodyActivity.launch(activity, String.valueOf(data.baby_id),data.is_self_created);
                            } else {
                                // Mode 1 with the child id opens the parent view of the school
                                // introduction; teachers use mode 2 with null.
                                SchoolIntroductionActivity.launch(activity, 1, String.valueOf(data.baby_id));
                            }
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;
                    case 6:
                        //学校简介
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(6 + 1))) {
                            if (typeKindergarten) {
                                SchoolIntroductionActivity.launch(activity, 1, String.valueOf(data.baby_id));
                            } else {
                                SchoolNoticeActivity.launch(activity, 1, String.valueOf(data.baby_id));
                            }
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;

                    case 7:
                        //校园公告
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(7 + 1))) {
                            // Outside kindergarten, position 7 is the scan tile (no recipes tile
                            // before it) and opens the scanner.
                            if (typeKindergarten) {
                                SchoolNoticeActivity.launch(activity, 1, String.valueOf(data.baby_id));
                            } else {
                                // The scanner opens from the callback given to PermissionUtil,
                                // after the CAMERA permission request.
                                PermissionUtil.requestPermissions(activity,
                                        permissions -> ZBarQRCodeScanHelper.openQRScanner(activity, 100),
                                        new String[]{Manifest.permission.CAMERA});
                            }
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;
                    case 8:
                        //安全接送
                        if (!TextUtils.isEmpty(data.permissions) && data.permissions.contains(String.valueOf(8 + 1))) {
                            // Only the kindergarten layout has a ninth tile; outside it, a
                            // permitted tap at position 8 does nothing.
                            if (typeKindergarten) {
                                PermissionUtil.requestPermissions(activity,
                                        permissions -> ZBarQRCodeScanHelper.openQRScanner(activity, 100),
                                        new String[]{Manifest.permission.CAMERA});
                            }
                        } else {
                            showPermissionDialog(activity, data);
                        }
                        break;
                }
                break;
            // Teacher tiles skip the permission check and pass null where parent tiles pass the
            // child id.
            case 2: //老师
                switch (position) {
                    case 0:
                        //考勤签到
                        if (typeKindergarten) {
                            // Both attendance screens start from plain Intents without extras, so
                            // they get no child or school data from here.
                            activity.startActivity(new Intent(activity,StudentKindergartenAttendanceManagementActivity.class));
                        } else {
                            activity.startActivity(new Intent(activity,StudentAttendanceManagementActivity.class));
                        }
                        break;

                    case 1:
                        //校园功课
                        if (typeKindergarten) {
                            StudentClassDynamicActivity.start(activity, null, 2);
                        } else {
                            // The school-type flag is fixed to false for teachers, unlike the
                            // parent branch, which derives it from data.school.
                            BabySchoolWorkActivity.start(activity, null, type,false);
                        }
                        break;
                    case 2:
                        //每日一食
                        if (typeKindergarten) {
                            KindergartenRecipesActivity.launch(activity, "teacher", null);
                        } else {
                            activity.startActivity(new Intent(activity,ClassManagementActivity.class));
                        }
                        break;
                    case 3:
                        //课程设置
                        if (typeKindergarten) {
                            activity.startActivity(new Intent(activity,ClassManagementActivity.class));
                        } else {
                            BabyCourseActivity.start(activity, type, null);
                        }
                        break;
                    case 4:
                        //课程表
                        if (typeKindergarten) {
                            BabyCourseActivity.start(activity, type, null);
                        } else {
                            // Outside a kindergarten, position 4 opens the school introduction,
                            // one place earlier than in the kindergarten layout.
                            SchoolIntroductionActivity.launch(activity, 2, null);

                        }
                        break;
                    case 5:
                        //学校简介
                        if (typeKindergarten) {
                            SchoolIntroductionActivity.launch(activity, 2, null);
                        } else {
                            SchoolNoticeActivity.launch(activity, 2, null);

                        }
                        break;

                    // Only the kindergarten layout has a seventh teacher tile; outside it,
                    // position 6 does nothing.
                    case 6:
                        //校园公告
                        if (typeKindergarten) {
                            SchoolNoticeActivity.launch(activity, 2, null);
                        }
                        break;
                }
                break;

            // A user with no role gets no reaction, and neither does any type value not listed
            // here.
            case 5://无
                break;
        }
    }

    /**
     * Shown when a parent taps a tile whose permission code is missing; the positive button opens
     * OpenFunctionActivity for this child, passing its id and name.
     */
    private static void showPermissionDialog(Activity activity, BabyDetailResponse.DataBean data) {
        new CommonConfirmDialog.ConfirmDialogBuilder(activity)
                .setLayoutRes(R.layout.dialog_confirm)
                .setTitleViewId(R.id.tv_dialog_title)
                .setMessageViewId(R.id.tv_dialog_content)
                .setPositiveButtonId(R.id.tv_positive_button)
                .setNegativeButtonId(R.id.tv_negative_button)
                .setTitle(R.string.myself_function_not_open)
                .setTitleColor(activity.getResources().getColor(R.color.c_333333))
                .setTitleSize(16f)
                .setMessage(R.string.myself_function_go_to_open_to_use)
                .setMessageSize(14f)
                .setMessageColor(activity.getResources().getColor(R.color.c_999999))
                .setBackground(activity.getResources().getDrawable(R.drawable.bg_white_rounded_corner_dialog))
                .setPositiveText(activity.getString(R.string.myself_function_go_to_open))
                .setPositiveBackgroundRes(R.color.white)
                .setPositiveTextColor(activity.getResources().getColor(R.color.c_FF0628))
                .setPositiveTextSize(14f)
                .setNegativeText(activity.getString(R.string.common_str_cancel))
                .setNegativeBackgroundRes(R.color.white)
                .setNegativeTextColor(activity.getResources().getColor(R.color.c_666666))
                .setNegativeTextSize(14f)
                .setOnClickListener((dialog, which) -> {
                    // Both buttons dismiss the dialog first; only the positive one then moves on
                    // to the enable-function screen, and any other value of which is ignored.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            OpenFunctionActivity.start(activity, data.baby_id, data.name);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                })
                .setWidthRatio(0.8f)
                .build()
                .show();
    }
}
