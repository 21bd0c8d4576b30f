// Stand-in for the app's backend server: the teacher side (school and classes, students, join
// requests, attendance and its rules, works, schedule, recipes, the SOS report), plus the views of
// classes and students the parent side shares.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TeacherRoutes {

    static final String[] WEEKDAYS = {"monday", "tuesday", "wednesday", "thursday", "friday"};
    private static final String[] WEEKDAY_NAMES = {"星期一", "星期二", "星期三", "星期四", "星期五"};
    private static final String TIME = "([01]\\d|2[0-3]):[0-5]\\d";

    private TeacherRoutes() {
    }

    static void register(Router r) {
        r.post("/api/v1/teacher/school/apply", TeacherRoutes::joinSchool);
        r.get("/api/v1/teacher/school/info", q -> Out.ok(schoolInfo(q.st.schoolOfTeacher(q.user()))));
        r.get("/api/v1/teacher/school/recipe", q ->
                Out.ok(recipes(q.st, q.st.schoolOfTeacher(q.user()), q.q("week"))));
        r.get("/api/v1/teacher/class/list", TeacherRoutes::classList);
        r.get("/api/v1/teacher/class/{classId}/authCode", q -> {
            q.st.teacherOf(q.user(), q.id("classId"));
            return Out.ok(Out.obj("auth_code", q.st.clazz(q.id("classId")).auth_code));
        });
        r.get("/api/v1/teacher/class/{classId}/teacher", q -> {
            q.st.teacherOf(q.user(), q.id("classId"));
            return Out.ok(teacherList(q.st, q.id("classId")));
        });
        r.get("/api/v1/teacher/class/{classId}/student/index", q -> {
            q.st.teacherOf(q.user(), q.id("classId"));
            return Out.ok(studentPage(q.st, q.id("classId"), q.page()));
        });
        r.get("/api/v1/teacher/student/{studentId}/view", q ->
                Out.ok(studentDetail(q.st, q.st.studentOf(q.user(), q.id("studentId")))));
        r.get("/api/v1/teacher/student/{studentId}/parents", q ->
                Out.ok(studentParents(q.st, q.st.studentOf(q.user(), q.id("studentId")))));
        r.delete("/api/v1/teacher/student/{studentId}/remove", TeacherRoutes::removeStudent);
        r.post("/api/v1/teacher/student/{studentId}/modify", TeacherRoutes::modifyStudent);
        r.get("/api/v1/teacher/class/{classId}/dynamic", q -> {
            q.st.teacherOf(q.user(), q.id("classId"));
            return Out.ok(workPage(q.st, q.id("classId"), q.page()));
        });
        r.get("/api/v1/teacher/class/{classId}/work", TeacherRoutes::classWorks);
        r.post("/api/v1/teacher/work/assign", TeacherRoutes::assignWork);
        r.get("/api/v1/teacher/work/del/{Id}", TeacherRoutes::deleteWork);
        r.get("/api/v1/teacher/class/{classId}/clock", TeacherRoutes::classClock);
        r.get("/api/v1/teacher/student/{studentId}/clock", TeacherRoutes::studentClock);
        r.post("/api/v1/teacher/student/{studentId}/clock/{clockId}/modify", TeacherRoutes::modifyClock);
        r.get("/api/v1/teacher/class/{classId}/clockConfig", q -> {
            q.st.teacherOf(q.user(), q.id("classId"));
            State.ClockConfig c = q.st.clazz(q.id("classId")).clock_config;
            return Out.ok(Out.obj("gotoTime", c.gotoTime, "letOutTime", c.letOutTime, "absenteeismTime", c.absenteeismTime));
        });
        r.post("/api/v1/teacher/class/{classId}/clockConfig", TeacherRoutes::modifyClockConfig);
        r.get("/api/v1/teacher/class/{classId}/schedule/view", q -> {
            q.st.teacherOf(q.user(), q.id("classId"));
            return Out.ok(schedule(q.st.clazz(q.id("classId"))));
        });
        r.post("/api/v1/teacher/class/{classId}/schedule/modify", TeacherRoutes::modifySchedule);
        r.get("/api/v1/teacher/class/apply/count", TeacherRoutes::applyCount);
        r.get("/api/v1/teacher/class/{classId}/apply/list", TeacherRoutes::applyList);
        r.get("/api/v1/teacher/class/apply/pass", q -> handleApplies(q, true));
        r.delete("/api/v1/teacher/class/apply/del", q -> handleApplies(q, false));
        r.get("/api/v1/police/callPolice", TeacherRoutes::callPolice);
    }

    // ---------------------------------------------------------------- school and classes

    private static Object joinSchool(Req q) {
        State.User u = q.user();
        String code = q.need("authCode");
        for (State.School s : q.st.d.schools) {
            if (s.auth_code.equalsIgnoreCase(code)) {
                if (u.school_id == s.school_id) {
                    throw Out.fail(409, "您已加入该学校");
                }
                if (q.st.school(u.school_id) != null) {
                    throw Out.fail(409, "您已加入其他学校");
                }
                u.school_id = s.school_id;
                return Out.ok("已加入" + s.name, null);
            }
        }
        throw Out.fail(404, "学校授权码无效");
    }

    static Map<String, Object> schoolInfo(State.School s) {
        s.view_count++;
        return Out.obj("logo", s.logo, "unit_id", s.unit_id, "name", s.name, "type", s.type,
                "created_at", s.created_at, "updated_at", s.updated_at, "view_count", s.view_count,
                "address", s.address, "background", s.background, "phone", s.phone,
                "school_id", s.school_id, "real_scene", s.real_scene);
    }

    private static Object classList(Req q) {
        State.User u = q.user();
        List<Object> out = new ArrayList<>();
        for (State.ClassTeacher t : q.st.classesOfTeacher(u)) {
            out.add(Out.obj("class_name", q.st.clazz(t.class_id).name, "is_head", t.is_head, "class_id", t.class_id,
                    "user_id", u.user_id, "position_display", t.is_head ? "班主任" : "老师",
                    "subject", t.subject, "subject_display", q.st.subjectLabel(t.subject)));
        }
        return Out.ok(out);
    }

    static List<Object> teacherList(State st, int classId) {
        List<Object> out = new ArrayList<>();
        for (State.ClassTeacher t : st.teachersOfClass(classId)) {
            State.User u = st.user(t.user_id);
            String subject = st.subjectLabel(t.subject);
            out.add(Out.obj("name", u.name, "position", t.is_head ? "班主任" : subject + "老师",
                    "user_id", u.user_id, "avatar", u.avatar, "nickname", u.nickname));
        }
        return out;
    }

    /** Head teacher entry of the student's class, else a failure. */
    private static State.Baby headOf(Req q, State.User u) {
        State.Baby b = q.st.studentOf(u, q.id("studentId"));
        if (!q.st.teacherOf(u, b.class_id).is_head) {
            throw Out.fail(403, "只有班主任可以进行此操作");
        }
        return b;
    }

    // ---------------------------------------------------------------- students

    static Map<String, Object> studentPage(State st, int classId, int page) {
        List<State.Baby> all = st.babiesInClass(classId);
        List<Object> items = new ArrayList<>();
        for (State.Baby b : Out.slice(all, page, Out.PAGE_SIZE)) {
            items.add(Out.obj("name", b.name, "baby_id", b.baby_id, "avatar", b.avatar,
                    "position_display", st.positionDisplay(b.position), "position", b.position));
        }
        return Out.obj("page_size", Out.PAGE_SIZE, "current_page", page, "total", all.size(), "items", items);
    }

    static Map<String, Object> studentDetail(State st, State.Baby b) {
        return Out.obj("avatar", b.avatar, "name", b.name, "nickname", b.nickname, "student_id", b.baby_id,
                "gender", b.gender, "seat", b.seat, "room_num", String.valueOf(b.room_num),
                "cardNumber", b.card_number, "position_display", st.positionDisplay(b.position),
                "position", b.position);
    }

    static List<Object> studentParents(State st, State.Baby b) {
        List<Object> out = new ArrayList<>();
        for (State.Relation rel : st.relationsOfBaby(b.baby_id)) {
            State.User p = st.user(rel.user_id);
            if (p != null) {
                out.add(Out.obj("avatar", p.avatar, "name", p.name, "relation", st.relationLabel(rel.relation),
                        "user_id", p.user_id, "nickname", p.nickname, "phone", p.phone));
            }
        }
        return out;
    }

    private static Object removeStudent(Req q) {
        State.Baby b = headOf(q, q.user());
        b.class_id = 0;
        b.seat = "";
        b.position = new ArrayList<>();
        return Out.ok("已将学生移出班级", null);
    }

    private static Object modifyStudent(Req q) {
        State.Baby b = headOf(q, q.user());
        JsonObject body = q.json();
        if (!body.has("roomNum") && !body.has("position")) {
            throw Out.fail(400, "缺少参数: roomNum 或 position");
        }
        if (body.has("roomNum")) {
            String n = q.js("roomNum");
            try {
                int room = (int) Double.parseDouble(n);
                if (room < 0 || !n.matches("\\d+(\\.0+)?")) {
                    throw new NumberFormatException();
                }
                b.room_num = room;
            } catch (RuntimeException e) {
                throw Out.fail(400, "学号只能是数字");
            }
        }
        if (body.has("position")) {
            JsonElement e = body.get("position");
            if (!e.isJsonArray()) {
                throw Out.fail(400, "参数格式错误: position");
            }
            List<String> keys = new ArrayList<>();
            for (JsonElement k : e.getAsJsonArray()) {
                if (!q.st.d.student_position.containsKey(k.getAsString())) {
                    throw Out.fail(400, "未知的职位: " + k.getAsString());
                }
                if (!keys.contains(k.getAsString())) {
                    keys.add(k.getAsString());
                }
            }
            b.position = keys;
        }
        return Out.ok("修改成功", null);
    }

    // ---------------------------------------------------------------- works

    static Map<String, Object> workItem(State st, State.Work w) {
        State.User t = st.user(w.user_id);
        return Out.obj("work_id", w.work_id, "subject", st.subjectLabel(String.valueOf(w.subject)),
                "content", w.content, "class_id", w.class_id, "created_time", w.created_time,
                "completed_time", w.completed_time, "teacher_name", t == null ? "" : t.name,
                "images", w.images, "user_id", w.user_id);
    }

    private static List<State.Work> worksOf(State st, int classId) {
        List<State.Work> out = new ArrayList<>();
        for (State.Work w : st.d.works) {
            if (w.class_id == classId) {
                out.add(w);
            }
        }
        Collections.sort(out, (a, b) -> b.created_time.compareTo(a.created_time));
        return out;
    }

    static List<Object> worksOfDay(State st, int classId, String date) {
        List<Object> out = new ArrayList<>();
        for (State.Work w : worksOf(st, classId)) {
            if (w.created_time.startsWith(date)) {
                out.add(workItem(st, w));
            }
        }
        return out;
    }

    static Map<String, Object> workPage(State st, int classId, int page) {
        List<State.Work> all = worksOf(st, classId);
        List<Object> items = new ArrayList<>();
        for (State.Work w : Out.slice(all, page, Out.PAGE_SIZE)) {
            items.add(workItem(st, w));
        }
        return Out.obj("total", all.size(), "current_page", page, "page_size", Out.PAGE_SIZE, "items", items);
    }

    private static Object classWorks(Req q) {
        q.st.teacherOf(q.user(), q.id("classId"));
        String date = q.q("date");
        if (date == null || date.isEmpty()) {
            date = State.today();
        } else if (State.parse(date, "yyyy-MM-dd") == null) {
            throw Out.fail(400, "日期格式不正确");
        }
        return Out.ok(worksOfDay(q.st, q.id("classId"), date));
    }

    private static Object assignWork(Req q) {
        State.User u = q.user();
        int classId;
        try {
            classId = (int) Double.parseDouble(AuthAndUserRoutes.need(q, "classId"));
        } catch (NumberFormatException e) {
            throw Out.fail(400, "参数格式错误: classId");
        }
        q.st.teacherOf(u, classId);
        State.School school = q.st.school(q.st.clazz(classId).school_id);
        boolean kindergarten = school != null && school.type == 1;
        String content = q.js("content") == null ? "" : q.js("content").trim();
        List<String> images = new ArrayList<>();
        JsonElement imgs = q.json().get("images");
        if (imgs != null && imgs.isJsonArray()) {
            for (JsonElement e : (JsonArray) imgs) {
                images.add(e.getAsString());
            }
        }
        if (content.isEmpty() && images.isEmpty()) {
            throw Out.fail(400, "请输入内容");
        }
        State.Work w = new State.Work();
        if (!kindergarten) {
            String subject = AuthAndUserRoutes.need(q, "subject");
            try {
                w.subject = (int) Double.parseDouble(subject);
            } catch (NumberFormatException e) {
                throw Out.fail(400, "参数格式错误: subject");
            }
            if (!q.st.d.subjects.containsKey(String.valueOf(w.subject))) {
                throw Out.fail(400, "未知的科目");
            }
            String completed = AuthAndUserRoutes.need(q, "completedTime");
            if (State.parse(completed, "yyyy-MM-dd HH:mm") == null) {
                throw Out.fail(400, "完成时间格式不正确");
            }
            w.completed_time = completed;
        }
        w.work_id = State.nextId(q.st.d.works, x -> x.work_id);
        w.class_id = classId;
        w.user_id = u.user_id;
        w.content = content;
        w.images = images;
        w.created_time = State.now();
        q.st.d.works.add(w);
        return Out.ok("发布成功", null);
    }

    private static Object deleteWork(Req q) {
        State.User u = q.user();
        int id = q.id("Id");
        for (State.Work w : q.st.d.works) {
            if (w.work_id == id) {
                if (w.user_id != u.user_id) {
                    throw Out.fail(403, "只能删除自己发布的内容");
                }
                q.st.d.works.remove(w);
                return Out.ok("删除成功", null);
            }
        }
        throw Out.fail(404, "作业不存在");
    }

    // ---------------------------------------------------------------- attendance

    private static Map<String, Object> enterOrOuter(State st, State.Clock c) {
        return Out.obj("status", c.status, "type", c.type, "time", c.time, "created_time", c.date + " " + c.time,
                "baby_id", c.baby_id, "status_display", st.statusLabel(c.status), "role", c.role,
                "clock_id", c.clock_id);
    }

    private static Map<String, Object> upOrDown(State st, State.Clock c) {
        return Out.obj("clock_id", c.clock_id, "type", c.type, "status", c.status, "baby_id", c.baby_id,
                "time", c.time, "status_display", st.statusLabel(c.status), "created_time", c.date + " " + c.time);
    }

    private static List<State.Clock> clocks(State st, int babyId, String datePrefix) {
        List<State.Clock> out = new ArrayList<>();
        for (State.Clock c : st.d.clocks) {
            if (c.baby_id == babyId && c.date.startsWith(datePrefix)) {
                out.add(c);
            }
        }
        Collections.sort(out, (a, b) -> (a.date + a.time).compareTo(b.date + b.time));
        return out;
    }

    /** With "type" (1 arrival, 2 departure) the school form, one record per student; else enter/outer lists. */
    private static Object classClock(Req q) {
        q.st.teacherOf(q.user(), q.id("classId"));
        String date = q.q("date");
        if (date == null || date.isEmpty()) {
            date = State.today();
        } else if (State.parse(date, "yyyy-MM-dd") == null) {
            throw Out.fail(400, "日期格式不正确");
        }
        String typeText = q.q("type");
        int type = 0;
        if (typeText != null && !typeText.isEmpty()) {
            type = q.intParam("type", 0);
            if (type != 1 && type != 2) {
                throw Out.fail(400, "参数格式错误: type");
            }
        }
        List<Object> out = new ArrayList<>();
        for (State.Baby b : q.st.babiesInClass(q.id("classId"))) {
            Object clock;
            if (type != 0) {
                State.Clock last = null;
                for (State.Clock c : clocks(q.st, b.baby_id, date)) {
                    if (c.type == type) {
                        last = c;
                    }
                }
                clock = last == null ? null : Out.obj("clock_id", last.clock_id, "type", last.type, "status", last.status,
                        "status_display", q.st.statusLabel(last.status), "time", last.time, "baby_id", b.baby_id);
            } else {
                List<Object> enter = new ArrayList<>();
                List<Object> outer = new ArrayList<>();
                for (State.Clock c : clocks(q.st, b.baby_id, date)) {
                    (c.type == 1 ? enter : outer).add(enterOrOuter(q.st, c));
                }
                clock = Out.obj("enter", enter, "outer", outer);
            }
            out.add(Out.obj("baby_id", b.baby_id, "avatar", b.avatar, "name", b.name, "seat", b.seat, "clock", clock));
        }
        return Out.ok(out);
    }

    /** One month (date yyyy-MM) of a student: kindergarten enter/outer lists, else up/down per day. */
    private static Object studentClock(Req q) {
        State.Baby b = q.st.studentOf(q.user(), q.id("studentId"));
        String date = q.q("date");
        String month;
        if (date == null || date.isEmpty()) {
            month = State.today().substring(0, 7);
        } else if (State.parse(date.length() > 7 ? date.substring(0, 7) : date, "yyyy-MM") != null) {
            month = date.substring(0, 7);
        } else {
            throw Out.fail(400, "日期格式不正确");
        }
        State.School s = q.st.schoolOf(b);
        List<State.Clock> list = clocks(q.st, b.baby_id, month);
        if (s != null && s.type == 1) {
            Map<String, Map<String, List<Object>>> days = new LinkedHashMap<>();
            int enterNum = 0;
            int outNum = 0;
            for (State.Clock c : list) {
                Map<String, List<Object>> day = days.get(c.date);
                if (day == null) {
                    day = new LinkedHashMap<>();
                    day.put("enter", new ArrayList<>());
                    day.put("outer", new ArrayList<>());
                    days.put(c.date, day);
                }
                day.get(c.type == 1 ? "enter" : "outer").add(enterOrOuter(q.st, c));
                if (c.type == 1) {
                    enterNum++;
                } else {
                    outNum++;
                }
            }
            return Out.ok(Out.obj("enterNum", enterNum, "outNum", outNum, "days", days));
        }
        Map<String, Map<String, Object>> days = new LinkedHashMap<>();
        int abs = 0;
        int late = 0;
        int leave = 0;
        for (State.Clock c : list) {
            Map<String, Object> day = days.get(c.date);
            if (day == null) {
                day = new LinkedHashMap<>();
                days.put(c.date, day);
            }
            day.put(c.type == 1 ? "up" : "down", upOrDown(q.st, c));
            if (c.status == 2) {
                abs++;
            } else if (c.status == 5) {
                late++;
            } else if (c.status == 3 || c.status == 4) {
                leave++;
            }
        }
        return Out.ok(Out.obj("absNum", abs, "lateNum", late, "leaveNum", leave, "days", days));
    }

    private static Object modifyClock(Req q) {
        State.Baby b = headOf(q, q.user());
        int clockId = q.id("clockId");
        String statusText = AuthAndUserRoutes.need(q, "status");
        int status;
        try {
            status = (int) Double.parseDouble(statusText);
        } catch (NumberFormatException e) {
            throw Out.fail(400, "参数格式错误: status");
        }
        if (!q.st.d.attendance_status.containsKey(String.valueOf(status)) || status == 0) {
            throw Out.fail(400, "考勤状态不正确");
        }
        for (State.Clock c : q.st.d.clocks) {
            if (c.clock_id == clockId && c.baby_id == b.baby_id) {
                c.status = status;
                return Out.ok("修改成功", null);
            }
        }
        throw Out.fail(404, "考勤记录不存在");
    }

    private static Object modifyClockConfig(Req q) {
        State.User u = q.user();
        if (!q.st.teacherOf(u, q.id("classId")).is_head) {
            throw Out.fail(403, "只有班主任可以进行此操作");
        }
        String go = AuthAndUserRoutes.need(q, "gotoTime");
        String absent = AuthAndUserRoutes.need(q, "absenteeismTime");
        String out = AuthAndUserRoutes.need(q, "letOutTime");
        if (!go.matches(TIME) || !out.matches(TIME) || !absent.matches("(\\d+,)?" + TIME)) {
            throw Out.fail(400, "时间格式不正确");
        }
        if (go.compareTo(out) >= 0) {
            throw Out.fail(400, "放学时间应晚于上学时间");
        }
        State.ClockConfig c = q.st.clazz(q.id("classId")).clock_config;
        c.gotoTime = go;
        c.absenteeismTime = absent;
        c.letOutTime = out;
        return Out.ok("设置成功", null);
    }

    // ---------------------------------------------------------------- schedule and recipes

    /** The class schedule with every weekday and both halves present (empty lists where unset). */
    static Map<String, Object> schedule(State.Clazz c) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String day : WEEKDAYS) {
            Map<String, List<String>> src = c.schedule.get(day);
            List<String> morning = src == null ? null : src.get("morning");
            List<String> afternoon = src == null ? null : src.get("afternoon");
            out.put(day, Out.obj("morning", morning == null ? new ArrayList<String>() : morning,
                    "afternoon", afternoon == null ? new ArrayList<String>() : afternoon));
        }
        return out;
    }

    private static Object modifySchedule(Req q) {
        State.User u = q.user();
        State.Clazz c = q.st.clazz(q.id("classId"));
        if (!q.st.teacherOf(u, q.id("classId")).is_head) {
            throw Out.fail(403, "只有班主任可以修改课程表");
        }
        JsonElement e = q.json().get("schedule");
        if (e == null || !e.isJsonObject()) {
            throw Out.fail(400, "缺少参数: schedule");
        }
        for (Map.Entry<String, JsonElement> day : e.getAsJsonObject().entrySet()) {
            if (!java.util.Arrays.asList(WEEKDAYS).contains(day.getKey()) || !day.getValue().isJsonObject()) {
                throw Out.fail(400, "课程表格式不正确");
            }
            Map<String, List<String>> target = c.schedule.get(day.getKey());
            if (target == null) {
                target = new LinkedHashMap<>();
                c.schedule.put(day.getKey(), target);
            }
            for (Map.Entry<String, JsonElement> half : day.getValue().getAsJsonObject().entrySet()) {
                if (!"morning".equals(half.getKey()) && !"afternoon".equals(half.getKey())) {
                    throw Out.fail(400, "课程表格式不正确");
                }
                List<String> courses = new ArrayList<>();
                if (half.getValue().isJsonArray()) {
                    for (JsonElement course : half.getValue().getAsJsonArray()) {
                        courses.add(course.isJsonNull() ? "" : course.getAsString());
                    }
                }
                target.put(half.getKey(), courses);
            }
        }
        return Out.ok("保存成功", null);
    }

    /** Monday to Friday of the week: "this", "next" or the date of a day in it (yyyy-MM-dd). */
    static List<Object> recipes(State st, State.School s, String week) {
        Calendar cal = Calendar.getInstance();
        if ("next".equals(week)) {
            cal.add(Calendar.DAY_OF_MONTH, 7);
        } else if (week != null && !week.isEmpty() && !"this".equals(week)) {
            Date d = State.parse(week, "yyyy-MM-dd");
            if (d == null) {
                throw Out.fail(400, "参数格式错误: week");
            }
            cal.setTime(d);
        }
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < WEEKDAYS.length; i++) {
            List<Object> meals = new ArrayList<>();
            List<State.Recipe> list = s.recipes.get(WEEKDAYS[i]);
            if (list != null) {
                for (State.Recipe r : list) {
                    String label = st.d.recipe_types.get(String.valueOf(r.type));
                    meals.add(Out.obj("type_display", label == null ? "" : label, "type", r.type, "content", r.content));
                }
            }
            out.add(Out.obj("date", State.format(cal.getTime(), "yyyy-MM-dd"), "week", WEEKDAY_NAMES[i], "content", meals));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return out;
    }

    // ---------------------------------------------------------------- join requests

    private static Object applyCount(Req q) {
        State.User u = q.user();
        List<Object> out = new ArrayList<>();
        for (State.ClassTeacher t : q.st.classesOfTeacher(u)) {
            int count = 0;
            for (State.Apply a : q.st.d.class_applies) {
                if (a.class_id == t.class_id && a.status == 0) {
                    count++;
                }
            }
            out.add(Out.obj("class_id", t.class_id, "count", count));
        }
        return Out.ok(out);
    }

    private static Object applyList(Req q) {
        q.st.teacherOf(q.user(), q.id("classId"));
        State.Clazz c = q.st.clazz(q.id("classId"));
        List<State.Apply> list = new ArrayList<>();
        for (State.Apply a : q.st.d.class_applies) {
            if (a.class_id == c.class_id && q.st.baby(a.baby_id) != null) {
                list.add(a);
            }
        }
        Collections.sort(list, (a, b) -> b.created_time.compareTo(a.created_time));
        List<Object> out = new ArrayList<>();
        for (State.Apply a : list) {
            State.Baby b = q.st.baby(a.baby_id);
            State.User p = q.st.user(a.user_id);
            State.Relation rel = q.st.relation(b.baby_id, a.user_id);
            String who = q.st.displayName(p) + (rel == null ? "" : "(" + q.st.relationLabel(rel.relation) + ")");
            out.add(Out.obj("apply_id", a.apply_id, "status", a.status,
                    "desc", who + " 申请宝贝 " + b.name + " 加入 " + c.name,
                    "student", Out.obj("avatar", b.avatar, "name", b.name, "student_id", b.baby_id)));
        }
        return Out.ok(out);
    }

    /** Passes or deletes the comma-separated requests; only the head teacher of their class may. */
    private static Object handleApplies(Req q, boolean pass) {
        State.User u = q.user();
        List<State.Apply> chosen = new ArrayList<>();
        for (String id : q.need("ids").split(",")) {
            State.Apply found = null;
            for (State.Apply a : q.st.d.class_applies) {
                if (String.valueOf(a.apply_id).equals(id.trim())) {
                    found = a;
                }
            }
            if (found == null) {
                throw Out.fail(404, "申请记录不存在: " + id.trim());
            }
            if (!q.st.teacherOf(u, found.class_id).is_head) {
                throw Out.fail(403, "只有班主任可以进行此操作");
            }
            chosen.add(found);
        }
        for (State.Apply a : chosen) {
            if (pass) {
                State.Baby b = q.st.baby(a.baby_id);
                if (b != null && a.status == 0) {
                    b.class_id = a.class_id;
                    a.status = 1;
                }
            } else {
                q.st.d.class_applies.remove(a);
            }
        }
        return Out.ok(pass ? "已通过" : "删除成功", null);
    }

    private static Object callPolice(Req q) {
        State.User u = q.user();
        String location = q.need("location");
        String[] parts = location.split(",");
        try {
            if (parts.length != 2 || Math.abs(Double.parseDouble(parts[0])) > 90 || Math.abs(Double.parseDouble(parts[1])) > 180) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw Out.fail(400, "位置信息不正确");
        }
        State.Alarm a = new State.Alarm();
        a.user_id = u.user_id;
        a.location = location;
        a.time = State.now();
        q.st.d.alarms.add(a);
        System.out.println("[sos] user " + u.user_id + " at " + location);
        return Out.ok("求救信息已发送", null);
    }
}
