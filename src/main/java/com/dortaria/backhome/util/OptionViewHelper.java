/*
 * Builds the ordered list of labelled option entries, each with an icon, shown for a user role,
 * taken from a pair of text and icon arrays per role. createOptionList copies the role's arrays
 * into new OptionItem objects, then adjusts parent and teacher lists by whether a school address
 * is available. With an address, the first two entries are relabelled and the second gets a
 * different icon; without one, the third entry is dropped. The returned items are mutable and
 * freshly created on each call.
 */
package com.dortaria.backhome.util;

import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.dortaria.backhome.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class OptionViewHelper {

    /**
     * Source-retained, so it only drives lint checks on callers; an int outside these five values
     * still compiles and yields an empty list.
     */
    @IntDef({USER_TYPE_PARENT, USER_TYPE_TEACHER, USER_TYPE_PROPERTY, USER_TYPE_SCHOOL, USER_TYPE_HOUSEHOLD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserType {
    }

    public static final int USER_TYPE_PARENT = 1;
    public static final int USER_TYPE_TEACHER = 2;
    public static final int USER_TYPE_PROPERTY = 3;
    public static final int USER_TYPE_SCHOOL = 4;
    public static final int USER_TYPE_HOUSEHOLD = 5;

    /**
     * Each text array pairs by index with the icon array below it, so both must keep the same
     * length and order: the loop reads the icon array with indexes bounded by the text array's
     * length, and a shorter icon array throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] OPTION_LIST_TEXT_PARENT = {"宝宝考勤", "宝宝作业", "学校食谱", "宝宝班级", "课程表", "家长管理", "学校简介", "校园公告", "扫码解锁"};
    private static final int[] OPTION_LIST_ICON_PARENT = new int[]{R.mipmap.kaoqin, R.mipmap.zuoye, R.mipmap.xiaoyuanshipu, R.mipmap.jiazhang_bbbanji, R.mipmap.kechengbiao
            , R.mipmap.xy_jiazhangguanli, R.mipmap.jianjie, R.mipmap.xiaoyuangonggaoicon, R.mipmap.icon_saoyisao};

    private static final String[] OPTION_LIST_TEXT_TEACHER = {"学生考勤", "学生作业", "学校食谱", "班级管理", "课表管理", "学校简介", "校园公告"};
    private static final int[] OPTION_LIST_ICON_TEACHER = new int[]{R.mipmap.kaoqin, R.mipmap.zuoye, R.mipmap.xiaoyuanshipu, R.mipmap.laoshi_guanli
            , R.mipmap.kechengbiao, R.mipmap.jianjie, R.mipmap.xiaoyuangonggaoicon};

    private static final String[] OPTION_LIST_TEXT_PROPERTY = {"门禁解锁", "出入记录", "社区动态", "住户管理", "实时监控", "维修管理", "投诉管理", "紧急报警"};
    private static final int[] OPTION_LIST_ICON_PROPERTY = new int[]{R.mipmap.jiesuo, R.mipmap.jilu, R.mipmap.shequ, R.mipmap.guanli
            , R.mipmap.jiankong, R.mipmap.weixiu, R.mipmap.tousu, R.mipmap.baojing};


    private static final String[] OPTION_LIST_TEXT_SCHOOL = {"学校管理", "校园动态", "学校简介", "报警"};
    private static final int[] OPTION_LIST_ICON_SCHOOL = new int[]{R.mipmap.jiaowuchu_guanli, R.mipmap.shequ, R.mipmap.jianjie, R.mipmap.baojing};

    private static final String[] OPTION_LIST_TEXT_HOUSEHOLD = {"门禁解锁", "出入记录", "社区动态", "实时监控", "门禁授权", "紧急报警"};
    private static final int[] OPTION_LIST_ICON_HOUSEHOLD = new int[]{R.mipmap.jiesuo, R.mipmap.jilu, R.mipmap.shequ,
            R.mipmap.jiankong, R.mipmap.menjinshouquan, R.mipmap.baojing};


    public static List<OptionItem> createOptionList(@UserType int userType, boolean isSchoolAddressAvailable) {
        List<OptionItem> optionItemList = new ArrayList<>();
        int len = 0;
        int i = 0;
        switch (userType) {
            case USER_TYPE_PARENT: {
                len = OPTION_LIST_TEXT_PARENT.length;
                for (i = 0; i < len; i++) {
                    OptionItem optionItem = new OptionItem(OPTION_LIST_TEXT_PARENT[i], OPTION_LIST_ICON_PARENT[i]);
                    optionItemList.add(optionItem);
                }
                if (isSchoolAddressAvailable) {
                    // Relabelling changes items already in the list, which works because
                    // OptionItem fields are public and not final.
                    optionItemList.get(0).text = "接送记录";
                    optionItemList.get(1).text = "班级动态";
                    optionItemList.get(1).iconResId = R.mipmap.banjidongtaiicon;
                }
            }
            break;
            case USER_TYPE_TEACHER: {
                len = OPTION_LIST_TEXT_TEACHER.length;
                for (i = 0; i < len; i++) {
                    OptionItem optionItem = new OptionItem(OPTION_LIST_TEXT_TEACHER[i], OPTION_LIST_ICON_TEACHER[i]);
                    optionItemList.add(optionItem);
                }
                if (isSchoolAddressAvailable) {
                    optionItemList.get(0).text = "接送记录";
                    optionItemList.get(1).text = "班级动态";
                    optionItemList.get(1).iconResId = R.mipmap.banjidongtaiicon;
                }
            }
            break;
            case USER_TYPE_PROPERTY: {
                len = OPTION_LIST_TEXT_PROPERTY.length;
                for (i = 0; i < len; i++) {
                    OptionItem optionItem = new OptionItem(OPTION_LIST_TEXT_PROPERTY[i], OPTION_LIST_ICON_PROPERTY[i]);
                    optionItemList.add(optionItem);
                }
            }
            break;
            case USER_TYPE_SCHOOL: {
                len = OPTION_LIST_TEXT_SCHOOL.length;
                for (i = 0; i < len; i++) {
                    OptionItem optionItem = new OptionItem(OPTION_LIST_TEXT_SCHOOL[i], OPTION_LIST_ICON_SCHOOL[i]);
                    optionItemList.add(optionItem);
                }
            }
            break;
            case USER_TYPE_HOUSEHOLD: {
                len = OPTION_LIST_TEXT_HOUSEHOLD.length;
                for (i = 0; i < len; i++) {
                    OptionItem optionItem = new OptionItem(OPTION_LIST_TEXT_HOUSEHOLD[i], OPTION_LIST_ICON_HOUSEHOLD[i]);
                    optionItemList.add(optionItem);
                }
            }
            break;
        }
        // Runs after the switch, so it trims the list already built: a parent with no school
        // address gets 9 entries minus the third, leaving 8, and a teacher goes from 7 to 6.
        if (!isSchoolAddressAvailable) {
            // Other roles keep their full lists whatever the flag says, and an unrecognised role
            // leaves the list empty without ever reaching remove(2).
            if (userType == USER_TYPE_PARENT || userType == USER_TYPE_TEACHER) {
                optionItemList.remove(2);//校园食谱
            }
        }
        return optionItemList;
    }

    /**
     * Holds one option's label and drawable resource; the constructor is package-private, so code
     * outside this package gets items only from createOptionList.
     */
    public static class OptionItem {
        @NonNull
        public String text;
        @DrawableRes
        public int iconResId;

        OptionItem(@NonNull String text, @DrawableRes int iconResId) {
            this.text = text;
            this.iconResId = iconResId;
        }
    }
}
