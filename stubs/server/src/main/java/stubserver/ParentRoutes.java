// Stand-in for the app's backend server: the parent side (babies, family members and invitations,
// class join requests, attendance, works, recipes, schedule, classmates, door unlock).
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ParentRoutes {

    private ParentRoutes() {
    }

    static void register(Router r) {
        r.get("/api/v1/providerImg", q -> {
            q.user();
            return Out.ok(Out.obj("url", q.st.d.provider_advert.url, "img", q.st.d.provider_advert.img));
        });
        r.get("/api/v1/baby/myBaby", ParentRoutes::myBabies);
        r.post("/api/v1/baby/add", ParentRoutes::addBaby);
        r.get("/api/v1/baby/{babyId}/detail", q -> {
            State.User u = q.user();
            return Out.ok(babyDetail(q.st, q.st.myBaby(u, q.id("babyId")), u));
        });
        r.post("/api/v1/baby/{babyId}/modify", ParentRoutes::modifyBaby);
        r.delete("/api/v1/baby/{babyId}/remove", ParentRoutes::removeBaby);
        r.get("/api/v1/baby/{babyId}/teacher", ParentRoutes::babyTeachers);
        r.get("/api/v1/baby/{babyId}/parents", ParentRoutes::babyParents);
        r.delete("/api/v1/baby/{babyId}/parent/{userId}/del", ParentRoutes::deleteParent);
        r.post("/api/v1/baby/{babyId}/invite", ParentRoutes::invite);
        r.get("/api/v1/baby/myInvite", ParentRoutes::myInvites);
        r.get("/api/v1/baby/inviteCount", q -> Out.ok(Out.obj("count", pendingInvites(q.st, q.user()).size())));
        r.get("/api/v1/baby/invite/{inviteId}/consent", ParentRoutes::consent);
        r.delete("/api/v1/baby/invite/{inviteId}/del", ParentRoutes::deleteInvite);
        r.post("/api/v1/baby/{babyId}/classApply", ParentRoutes::classApply);
        r.get("/api/v1/baby/{babyId}/schedule", q -> {
            State.Baby b = q.st.myBaby(q.user(), q.id("babyId"));
            return Out.ok(TeacherRoutes.schedule(classOf(q.st, b)));
        });
        r.get("/api/v1/baby/{babyId}/recipe", q -> {
            State.Baby b = q.st.myBaby(q.user(), q.id("babyId"));
            return Out.ok(TeacherRoutes.recipes(q.st, schoolOf(q.st, b), q.q("week")));
        });
        r.get("/api/v1/baby/{babyId}/work", ParentRoutes::works);
        r.get("/api/v1/baby/{babyId}/dynamic", ParentRoutes::dynamics);
        r.get("/api/v1/baby/{babyId}/clock", ParentRoutes::attendance);
        r.get("/api/v1/baby/{babyId}/bulletinStatus", ParentRoutes::bulletinStatus);
        r.get("/api/v1/baby/{babyId}/classmate", ParentRoutes::classmates);
        r.get("/api/v1/baby/{babyId}/classmate/{studentId}/detail", q -> {
            State.User u = q.user();
            return Out.ok(TeacherRoutes.studentDetail(q.st, classmate(q, u)));
        });
        r.get("/api/v1/baby/{babyId}/classmate/{studentId}/parents", q -> {
            State.User u = q.user();
            return Out.ok(TeacherRoutes.studentParents(q.st, classmate(q, u)));
        });
        r.get("/api/v1/baby/{babyId}/school", q -> {
            State.Baby b = q.st.myBaby(q.user(), q.id("babyId"));
            return Out.ok(TeacherRoutes.schoolInfo(schoolOf(q.st, b)));
        });
        r.get("/api/v1/scanqrcode", ParentRoutes::scan);
    }

    // ---------------------------------------------------------------- babies

    static Map<String, Object> babyDetail(State st, State.Baby b, State.User me) {
        State.Clazz c = st.clazz(b.class_id);
        State.School s = st.schoolOf(b);
        State.Relation rel = st.relation(b.baby_id, me.user_id);
        return Out.obj("name", b.name,
                "class_info", c == null ? null : Out.obj("class_id", c.class_id, "name", c.name),
                "avatar", b.avatar, "birthday", b.birthday, "nickname", b.nickname,
                "school", s == null ? null : Out.obj("school_id", s.school_id, "name", s.name, "type", s.type),
                "is_self_created", b.created_user_id == me.user_id, "created_user_id", b.created_user_id,
                "permissions", activePermissions(b), "baby_id", b.baby_id, "room_num", b.room_num,
                "relation", rel == null ? "" : st.relationLabel(rel.relation), "seat", b.seat, "gender", b.gender,
                "valid_time", b.valid_time);
    }

    /** The baby's opened functions, none once valid_time has passed. */
    static String activePermissions(State.Baby b) {
        Date until = State.parse(b.valid_time, "yyyy-MM-dd HH:mm:ss");
        if (until != null && until.before(new Date())) {
            return "";
        }
        return b.permissions;
    }

    private static Object myBabies(Req q) {
        List<Object> out = new ArrayList<>();
        for (State.Baby b : q.st.babiesOf(q.user())) {
            out.add(Out.obj("name", b.name, "baby_id", b.baby_id, "avatar", b.avatar, "nickname", b.nickname));
        }
        return Out.ok(out);
    }

    private static Object addBaby(Req q) {
        State.User u = q.user();
        String name = q.need("name");
        String gender = q.need("gender");
        String birthday = q.need("birthday");
        String relation = q.need("relation");
        String avatar = q.q("avatar");
        if (!"1".equals(gender) && !"2".equals(gender)) {
            throw Out.fail(400, "性别参数错误");
        }
        Date birth = State.parse(birthday, "yyyy-MM-dd");
        if (birth == null || birth.after(new Date())) {
            throw Out.fail(400, "生日格式不正确");
        }
        if (!q.st.d.baby_relation.containsKey(relation)) {
            throw Out.fail(400, "关系参数错误");
        }
        State.Baby b = new State.Baby();
        b.baby_id = State.nextId(q.st.d.babies, x -> x.baby_id);
        b.name = name;
        b.nickname = name;
        b.gender = Integer.parseInt(gender);
        b.birthday = birthday;
        b.avatar = avatar == null ? "" : avatar;
        b.created_user_id = u.user_id;
        q.st.d.babies.add(b);
        State.Relation rel = new State.Relation();
        rel.baby_id = b.baby_id;
        rel.user_id = u.user_id;
        rel.relation = relation;
        q.st.d.relations.add(rel);
        return Out.ok("添加成功", Out.obj("baby_id", b.baby_id));
    }

    private static Object modifyBaby(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        if (b.created_user_id != u.user_id) {
            throw Out.fail(403, "只有创建者可以修改宝贝信息");
        }
        String gender = q.js("gender");
        String birthday = q.js("birthday");
        String name = q.js("name");
        if (gender != null && !"1".equals(gender) && !"2".equals(gender)) {
            throw Out.fail(400, "性别参数错误");
        }
        if (birthday != null) {
            Date birth = State.parse(birthday, "yyyy-MM-dd");
            if (birth == null || birth.after(new Date())) {
                throw Out.fail(400, "生日格式不正确");
            }
        }
        if (name != null && name.trim().isEmpty()) {
            throw Out.fail(400, "姓名不能为空");
        }
        if (gender != null) {
            b.gender = Integer.parseInt(gender);
        }
        if (birthday != null) {
            b.birthday = birthday;
        }
        if (name != null) {
            b.name = name.trim();
        }
        if (q.js("nickname") != null) {
            b.nickname = q.js("nickname");
        }
        if (q.js("avatar") != null) {
            b.avatar = q.js("avatar");
        }
        return Out.ok("修改成功", null);
    }

    private static Object removeBaby(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        if (b.created_user_id != u.user_id) {
            throw Out.fail(403, "只有创建者可以删除宝贝");
        }
        if (b.class_id != 0) {
            throw Out.fail(403, "宝贝已加入班级，不能删除");
        }
        q.st.d.babies.remove(b);
        q.st.d.relations.removeIf(x -> x.baby_id == b.baby_id);
        q.st.d.invites.removeIf(x -> x.baby_id == b.baby_id);
        q.st.d.class_applies.removeIf(x -> x.baby_id == b.baby_id);
        return Out.ok("删除成功", null);
    }

    private static Object babyTeachers(Req q) {
        State.Baby b = q.st.myBaby(q.user(), q.id("babyId"));
        return Out.ok(TeacherRoutes.teacherList(q.st, b.class_id));
    }

    private static Object babyParents(Req q) {
        State.Baby b = q.st.myBaby(q.user(), q.id("babyId"));
        List<Object> out = new ArrayList<>();
        for (State.Relation rel : q.st.relationsOfBaby(b.baby_id)) {
            State.User p = q.st.user(rel.user_id);
            if (p != null) {
                out.add(Out.obj("name", p.name, "relation", q.st.relationLabel(rel.relation), "user_id", p.user_id,
                        "avatar", p.avatar, "nickname", p.nickname, "phone", p.phone));
            }
        }
        return Out.ok(out);
    }

    private static Object deleteParent(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        int userId = q.id("userId");
        if (b.created_user_id != u.user_id) {
            throw Out.fail(403, "只有创建者可以删除家人");
        }
        if (userId == u.user_id) {
            throw Out.fail(400, "不能删除自己");
        }
        State.Relation rel = q.st.relation(b.baby_id, userId);
        if (rel == null) {
            throw Out.fail(404, "该用户不是宝贝的家人");
        }
        q.st.d.relations.remove(rel);
        return Out.ok("删除成功", null);
    }

    // ---------------------------------------------------------------- invitations

    private static Object invite(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        String name = q.need("name");
        String phone = AuthAndUserRoutes.checkPhone(q.need("phone"));
        String relation = q.need("relation");
        if (!q.st.d.baby_relation.containsKey(relation)) {
            throw Out.fail(400, "关系参数错误");
        }
        State.User invited = q.st.userByPhone(phone);
        if (invited != null && q.st.relation(b.baby_id, invited.user_id) != null) {
            throw Out.fail(409, "该用户已是宝贝的家人");
        }
        for (State.Invite i : q.st.d.invites) {
            if (i.baby_id == b.baby_id && i.phone.equals(phone) && i.status == 0) {
                throw Out.fail(409, "已邀请过该用户，请等待对方通过");
            }
        }
        State.Invite i = new State.Invite();
        i.invite_id = State.nextId(q.st.d.invites, x -> x.invite_id);
        i.baby_id = b.baby_id;
        i.invite_user_id = u.user_id;
        i.name = name;
        i.phone = phone;
        i.relation = relation;
        i.created_time = State.now();
        q.st.d.invites.add(i);
        return Out.ok("邀请已发送", null);
    }

    private static List<State.Invite> invitesFor(State st, State.User u) {
        List<State.Invite> out = new ArrayList<>();
        for (State.Invite i : st.d.invites) {
            if (i.phone.equals(u.phone) && st.baby(i.baby_id) != null) {
                out.add(i);
            }
        }
        Collections.sort(out, (a, b) -> b.created_time.compareTo(a.created_time));
        return out;
    }

    static List<State.Invite> pendingInvites(State st, State.User u) {
        List<State.Invite> out = new ArrayList<>();
        for (State.Invite i : invitesFor(st, u)) {
            if (i.status == 0) {
                out.add(i);
            }
        }
        return out;
    }

    private static Object myInvites(Req q) {
        State.User u = q.user();
        List<Object> out = new ArrayList<>();
        for (State.Invite i : invitesFor(q.st, u)) {
            State.User from = q.st.user(i.invite_user_id);
            State.Baby b = q.st.baby(i.baby_id);
            String fromName = q.st.displayName(from);
            out.add(Out.obj("invite_user", from == null ? null : Out.obj("id", from.user_id, "avatar", from.avatar,
                            "nickname", from.nickname, "name", fromName),
                    "baby_id", i.baby_id, "created_time", i.created_time,
                    "desc", fromName + " 邀请您成为宝贝：" + b.name + " 的" + q.st.relationLabel(i.relation) + "(" + i.name + ")",
                    "status", i.status, "invite_id", i.invite_id,
                    "baby", Out.obj("name", b.name, "id", b.baby_id, "nickname", b.nickname),
                    "user_id", u.user_id, "invite_user_id", i.invite_user_id));
        }
        return Out.ok(out);
    }

    private static State.Invite inviteFor(Req q, State.User u) {
        int id = q.id("inviteId");
        for (State.Invite i : q.st.d.invites) {
            if (i.invite_id == id) {
                if (!i.phone.equals(u.phone) && i.invite_user_id != u.user_id) {
                    throw Out.fail(403, "无权操作该邀请");
                }
                return i;
            }
        }
        throw Out.fail(404, "邀请不存在");
    }

    private static Object consent(Req q) {
        State.User u = q.user();
        State.Invite i = inviteFor(q, u);
        if (!i.phone.equals(u.phone)) {
            throw Out.fail(403, "无权操作该邀请");
        }
        if (i.status == 1) {
            throw Out.fail(409, "已通过该邀请");
        }
        if (q.st.baby(i.baby_id) == null) {
            throw Out.fail(404, "宝贝不存在");
        }
        i.status = 1;
        if (q.st.relation(i.baby_id, u.user_id) == null) {
            State.Relation rel = new State.Relation();
            rel.baby_id = i.baby_id;
            rel.user_id = u.user_id;
            rel.relation = i.relation;
            q.st.d.relations.add(rel);
        }
        return Out.ok("已通过邀请", null);
    }

    private static Object deleteInvite(Req q) {
        State.User u = q.user();
        q.st.d.invites.remove(inviteFor(q, u));
        return Out.ok("删除成功", null);
    }

    // ---------------------------------------------------------------- class

    private static Object classApply(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        String code = q.need("authCode");
        State.Clazz target = null;
        for (State.Clazz c : q.st.d.classes) {
            if (c.auth_code.equalsIgnoreCase(code)) {
                target = c;
            }
        }
        if (target == null) {
            throw Out.fail(404, "班级授权码无效");
        }
        if (b.class_id == target.class_id) {
            throw Out.fail(409, "宝贝已在该班级中");
        }
        if (b.class_id != 0) {
            throw Out.fail(409, "宝贝已加入其他班级");
        }
        for (State.Apply a : q.st.d.class_applies) {
            if (a.baby_id == b.baby_id && a.class_id == target.class_id && a.status == 0) {
                throw Out.fail(409, "已提交申请，请等待老师审核");
            }
        }
        State.Apply a = new State.Apply();
        a.apply_id = State.nextId(q.st.d.class_applies, x -> x.apply_id);
        a.class_id = target.class_id;
        a.baby_id = b.baby_id;
        a.user_id = u.user_id;
        a.created_time = State.now();
        q.st.d.class_applies.add(a);
        return Out.ok("申请已提交，请等待老师审核", null);
    }

    static State.Clazz classOf(State st, State.Baby b) {
        State.Clazz c = st.clazz(b.class_id);
        if (c == null) {
            throw Out.fail(404, "宝贝还未加入班级");
        }
        return c;
    }

    static State.School schoolOf(State st, State.Baby b) {
        State.School s = st.schoolOf(b);
        if (s == null) {
            throw Out.fail(404, "宝贝还未加入学校");
        }
        return s;
    }

    private static State.Baby classmate(Req q, State.User u) {
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        State.Baby mate = q.st.baby(q.id("studentId"));
        if (mate == null || b.class_id == 0 || mate.class_id != b.class_id) {
            throw Out.fail(404, "同学不存在");
        }
        return mate;
    }

    private static Object classmates(Req q) {
        State.Baby b = q.st.myBaby(q.user(), q.id("babyId"));
        return Out.ok(TeacherRoutes.studentPage(q.st, classOf(q.st, b).class_id, q.page()));
    }

    // ---------------------------------------------------------------- works, attendance, notices

    private static Object works(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        String date = q.q("date");
        if (date == null || date.isEmpty()) {
            date = State.today();
        } else if (State.parse(date, "yyyy-MM-dd") == null) {
            throw Out.fail(400, "日期格式不正确");
        }
        List<Object> out = TeacherRoutes.worksOfDay(q.st, classOf(q.st, b).class_id, date);
        q.st.worksSeen.put(u.user_id + ":" + b.baby_id, State.now());
        return Out.ok(out);
    }

    private static Object dynamics(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        Object page = TeacherRoutes.workPage(q.st, classOf(q.st, b).class_id, q.page());
        q.st.worksSeen.put(u.user_id + ":" + b.baby_id, State.now());
        return Out.ok(page);
    }

    /** Month of the date: days "1".."31" to whether the baby arrived; the records of that day. */
    private static Object attendance(Req q) {
        State.Baby b = q.st.myBaby(q.user(), q.id("babyId"));
        String date = q.q("date");
        Date day = date == null || date.isEmpty() ? new Date() : State.parse(date, "yyyy-MM-dd");
        if (day == null) {
            throw Out.fail(400, "日期格式不正确");
        }
        String dayText = State.format(day, "yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        String month = State.format(day, "yyyy-MM");
        String today = State.today();
        Map<String, Boolean> days = new LinkedHashMap<>();
        int normal = 0;
        int missing = 0;
        for (int d = 1; d <= max; d++) {
            cal.set(Calendar.DAY_OF_MONTH, d);
            String ds = month + "-" + (d < 10 ? "0" + d : String.valueOf(d));
            boolean arrived = false;
            boolean onTime = false;
            for (State.Clock c : q.st.d.clocks) {
                if (c.baby_id == b.baby_id && c.date.equals(ds) && c.type == 1 && (c.status == 1 || c.status == 5 || c.status == 6)) {
                    arrived = true;
                    onTime |= c.status == 1;
                }
            }
            days.put(String.valueOf(d), arrived);
            if (onTime) {
                normal++;
            }
            int dow = cal.get(Calendar.DAY_OF_WEEK);
            if (!arrived && ds.compareTo(today) <= 0 && dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) {
                missing++;
            }
        }
        List<State.Clock> records = new ArrayList<>();
        for (State.Clock c : q.st.d.clocks) {
            if (c.baby_id == b.baby_id && c.date.equals(dayText)) {
                records.add(c);
            }
        }
        Collections.sort(records, (x, y) -> x.time.compareTo(y.time));
        List<Object> current = new ArrayList<>();
        for (State.Clock c : records) {
            current.add(Out.obj("status", c.status, "status_display", q.st.statusLabel(c.status),
                    "time", c.date + " " + c.time, "role", c.role, "type", c.type, "image_url", c.image_url));
        }
        return Out.ok(Out.obj("not_day_num", missing, "normal_day_num", normal, "days", days, "current_day", current));
    }

    /** Unread school notices for parents, and class works added since the user last opened them. */
    private static Object bulletinStatus(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("babyId"));
        State.School s = q.st.schoolOf(b);
        int bulletin = 0;
        if (s != null) {
            for (State.Bulletin n : NoticeRoutes.visible(q.st, s.school_id, "parent")) {
                if (!n.read_by.contains(u.user_id)) {
                    bulletin++;
                }
            }
        }
        int dynamic = 0;
        String seen = q.st.worksSeen.get(u.user_id + ":" + b.baby_id);
        for (State.Work w : q.st.d.works) {
            if (b.class_id != 0 && w.class_id == b.class_id && (seen == null || w.created_time.compareTo(seen) > 0)) {
                dynamic++;
            }
        }
        return Out.ok(Out.obj("bulletin", bulletin, "dynamic", dynamic));
    }

    // ---------------------------------------------------------------- door

    private static Object scan(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("baby_id"));
        String key = q.need("key");
        State.School s = q.st.schoolOf(b);
        if (s == null) {
            throw Out.fail(403, "宝贝还未加入班级，无法开门");
        }
        if (s.door_keys.contains(key)) {
            return Out.ok("开门成功", null);
        }
        throw Out.fail(403, "无效的开门二维码");
    }
}
