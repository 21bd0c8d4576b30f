/*
 * Response model for a teacher's classes, typed on a list of DataBean entries, with static helpers
 * that find a class's position in such a list by id. Each bean is Serializable and converts to a
 * string as its class name.
 */
package com.dortaria.backhome.teacher.api.result;

import android.text.TextUtils;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.io.Serializable;
import java.util.List;

/**
 * 班级
 *
 */
@NotProguard
public class ClassListResponse extends BaseResponse<List<ClassListResponse.DataBean>> {
    /**
     * Scans in order and returns the index of the first class whose class_id, turned into a
     * string, equals classId. A null or empty list, a null classId or no match gives -1. For
     * example, class_id 48 matches "48" but not "048".
     */
    public static int indexOfClass(List<DataBean> classes, String classId) {
        if (classes == null || classes.isEmpty()) {
            return -1;
        }

        int size = classes.size();
        for (int i = 0; i < size; i++) {
            DataBean clazz = classes.get(i);
            if (TextUtils.equals(String.valueOf(clazz.class_id), classId)) {
                return i;
            }
        }

        return -1;
    }

    public static int indexOfClass(List<DataBean> classes, int classId) {
        return indexOfClass(classes, String.valueOf(classId));
    }

    @NotProguard
    public static class DataBean implements Serializable {
        /**
         * class_name : 外教二班
         * is_head : true
         * class_id : 48
         * user_id : 10
         * position_display : 老师
         * subject : en
         * subject_display : 英语
         */


        public String class_name;
        public boolean is_head;
        public int class_id;
        public int user_id;
        public String position_display;
        public String subject;
        public String subject_display;
        public boolean expanded;
        public int position;

        @Override
        public String toString() {
            return class_name;
        }
    }
}
