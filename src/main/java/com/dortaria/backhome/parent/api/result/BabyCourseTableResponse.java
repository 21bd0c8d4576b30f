/*
 * Wraps a weekly timetable whose payload is a map from weekday name to a map from half-day name to
 * course names. It offers one getter per half-day for Monday to Friday, each looking up the day
 * key and then the morning or afternoon key in the inherited data field.
 */
package com.dortaria.backhome.parent.api.result;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;
import java.util.Map;

@NotProguard
public class BabyCourseTableResponse extends BaseResponse<Map<String,
        Map<String, List<String>>>> {

    /**
     * These strings must match the server's lowercase English keys exactly. Only the five weekdays
     * have keys, so weekend entries in the payload have no getter.
     */
    private static final String KEY_MON = "monday";
    private static final String KEY_TUE = "tuesday";
    private static final String KEY_WED = "wednesday";
    private static final String KEY_THUR = "thursday";
    private static final String KEY_FRI = "friday";

    private static final String KEY_MORNING = "morning";
    private static final String KEY_AFTERNOON = "afternoon";

    /**
     * If data is null or the day key is missing, the first get returns null and the chained get
     * throws NullPointerException. A missing half-day only makes the result null, so callers
     * should check for null.
     */
    public List<String> getMondayMorningCourse() {
        return data.get(KEY_MON).get(KEY_MORNING);
    }

    public List<String> getMondayAfternoonCourse() {
        return data.get(KEY_MON).get(KEY_AFTERNOON);
    }

    public List<String> getTuesdayMorningCourse() {
        return data.get(KEY_TUE).get(KEY_MORNING);
    }

    public List<String> getTuesdayAfternoonCourse() {
        return data.get(KEY_TUE).get(KEY_AFTERNOON);
    }

    public List<String> getWednesdayMorningCourse() {
        return data.get(KEY_WED).get(KEY_MORNING);
    }

    public List<String> getWednesdayAfternoonCourse() {
        return data.get(KEY_WED).get(KEY_AFTERNOON);
    }

    public List<String> getThursdayMorningCourse() {
        return data.get(KEY_THUR).get(KEY_MORNING);
    }

    public List<String> getThursdayAfternoonCourse() {
        return data.get(KEY_THUR).get(KEY_AFTERNOON);
    }

    public List<String> getFridayMorningCourse() {
        return data.get(KEY_FRI).get(KEY_MORNING);
    }

    public List<String> getFridayAfternoonCourse() {
        return data.get(KEY_FRI).get(KEY_AFTERNOON);
    }
}
