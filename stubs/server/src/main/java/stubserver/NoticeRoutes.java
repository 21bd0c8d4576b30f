// Stand-in for the app's backend server: school notices (the list and the web page the app opens
// for one notice, which marks it read).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NoticeRoutes {

    private NoticeRoutes() {
    }

    static void register(Router r) {
        r.get("/api/v1/bulletin/list", NoticeRoutes::list);
        r.get("/h5/bulletin/{id}", NoticeRoutes::page);
    }

    /** Notices of the school meant for the role, pinned first, then newest first. */
    static List<State.Bulletin> visible(State st, int schoolId, String role) {
        List<State.Bulletin> out = new ArrayList<>();
        for (State.Bulletin b : st.d.bulletins) {
            if (b.school_id == schoolId && ("all".equals(b.role) || b.role.equals(role))) {
                out.add(b);
            }
        }
        Collections.sort(out, (a, b) -> a.is_top != b.is_top ? b.is_top - a.is_top : b.created_time.compareTo(a.created_time));
        return out;
    }

    private static Object list(Req q) {
        State.User u = q.user();
        String role = q.need("role");
        State.School school;
        if ("parent".equals(role)) {
            school = ParentRoutes.schoolOf(q.st, q.st.myBaby(u, q.id("babyId")));
        } else if ("teacher".equals(role)) {
            school = q.st.schoolOfTeacher(u);
        } else {
            throw Out.fail(400, "参数格式错误: role");
        }
        int page = q.page();
        List<State.Bulletin> all = visible(q.st, school.school_id, role);
        List<Object> items = new ArrayList<>();
        for (State.Bulletin b : Out.slice(all, page, Out.PAGE_SIZE)) {
            items.add(Out.obj("bulletin_id", b.bulletin_id, "img", b.img, "title", b.title, "is_top", b.is_top,
                    "body", b.body, "created_time", b.created_time, "url", "/h5/bulletin/" + b.bulletin_id,
                    "is_read", b.read_by.contains(u.user_id), "view_count", b.view_count));
        }
        return Out.ok(Out.obj("total", all.size(), "page", page, "page_size", Out.PAGE_SIZE, "items", items));
    }

    private static Object page(Req q) {
        int id = q.id("id");
        for (State.Bulletin b : q.st.d.bulletins) {
            if (b.bulletin_id == id) {
                b.view_count++;
                try {
                    State.User u = q.user();
                    if (!b.read_by.contains(u.user_id)) {
                        b.read_by.add(u.user_id);
                    }
                } catch (Out.ApiError e) {
                    // opened without a valid token: shown, but not marked read for anyone
                }
                return StubServer.Raw.html(b.title, b.created_time + "\n" + b.body);
            }
        }
        return new StubServer.Raw(404, "text/plain", new byte[0]);
    }
}
