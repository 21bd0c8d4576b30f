/*
 * Builds the request body for TeacherApi.editCourseTable as a nested map from weekday to half-day
 * to a list of course names, then serializes the whole object through JSONUtil.toJson. Each of the
 * ten setters fills one weekday and half-day slot. It creates the day's inner map on first use, so
 * the morning and afternoon setters can be called in any order and still share one day entry.
 */
package com.dortaria.backhome.teacher.api.request;

import com.dortaria.lib.base.annotations.NotProguard;
import com.dortaria.lib.base.util.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:编辑课程表的请求数据封装
 */
@NotProguard
public class CourseTableEditRequest {

    /**
     * Outer keys cover Monday to Friday only; there is no setter for a weekend day.
     */
    private static final String KEY_MON = "monday";
    private static final String KEY_TUE = "tuesday";
    private static final String KEY_WED = "wednesday";
    private static final String KEY_THUR = "thursday";
    private static final String KEY_FRI = "friday";

    /**
     * Inner keys inside each day map.
     */
    private static final String KEY_MORNING = "morning";
    private static final String KEY_AFTERNOON = "afternoon";

    /**
     * Weekdays that are never set have no key at all, so they do not appear in the map that is
     * serialized.
     */
    private Map<String, Map<String, List<String>>> schedule;

    public CourseTableEditRequest() {
        schedule = new HashMap<>();
    }

    /**
     * Example: setMondayMorningCourse(["Art"]) then setMondayAfternoonCourse(["Music"]) gives
     * monday → {morning: ["Art"], afternoon: ["Music"]}.
     */
    public void setMondayMorningCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_MON);
        // The inner map is created lazily on first use. Creating it in both setters would make the
        // second call replace the first call's half-day.
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_MON, day);
        }
        // The list is stored by reference, so later changes to it by the caller show up here.
        // Calling the setter again replaces the earlier list, and a null argument is stored as a
        // null value.
        day.put(KEY_MORNING, courses);
    }

    public void setMondayAfternoonCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_MON);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_MON, day);
        }
        day.put(KEY_AFTERNOON, courses);
    }

    public void setTuesdayMorningCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_TUE);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_TUE, day);
        }
        day.put(KEY_MORNING, courses);
    }

    public void setTuesdayAfternoonCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_TUE);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_TUE, day);
        }
        day.put(KEY_AFTERNOON, courses);
    }

    public void setWednesdayMorningCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_WED);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_WED, day);
        }
        day.put(KEY_MORNING, courses);
    }

    public void setWednesdayAfternoonCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_WED);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_WED, day);
        }
        day.put(KEY_AFTERNOON, courses);
    }

    public void setThursdayMorningCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_THUR);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_THUR, day);
        }
        day.put(KEY_MORNING, courses);
    }

    public void setThursdayAfternoonCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_THUR);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_THUR, day);
        }
        day.put(KEY_AFTERNOON, courses);
    }

    public void setFridayMorningCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_FRI);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_FRI, day);
        }
        day.put(KEY_MORNING, courses);
    }

    public void setFridayAfternoonCourse(List<String> courses) {
        Map<String, List<String>> day = schedule.get(KEY_FRI);
        if (day == null) {
            day = new HashMap<>();
            schedule.put(KEY_FRI, day);
        }
        day.put(KEY_AFTERNOON, courses);
    }

    /**
     * Serializes this whole object, whose only instance field is schedule, via JSONUtil.
     */
    public String toJson() {
        return JSONUtil.toJson(this);
    }
}
