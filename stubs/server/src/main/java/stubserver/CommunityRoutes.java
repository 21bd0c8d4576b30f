// Stand-in for the app's backend server: the community (school and household posts, topics,
// comments, likes, interaction messages, a user's post timeline).
package stubserver;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class CommunityRoutes {

    private CommunityRoutes() {
    }

    static void register(Router r) {
        r.get("/api/v1/post/refresh", CommunityRoutes::refresh);
        r.get("/api/v1/post/topic", CommunityRoutes::topics);
        r.get("/api/v1/post/topic/{topicId}/detail", CommunityRoutes::topicPosts);
        r.get("/api/v1/post/detail/{id}", CommunityRoutes::detail);
        r.post("/api/v1/post/publish", CommunityRoutes::publish);
        r.post("/api/v1/post/{id}/comment", CommunityRoutes::comment);
        r.get("/api/v1/post/{id}/like", CommunityRoutes::like);
        r.delete("/api/v1/post/{id}/delete", CommunityRoutes::deletePost);
        r.delete("/api/v1/comment/{id}/delete", CommunityRoutes::deleteComment);
        r.get("/api/v1/post/notice", CommunityRoutes::notices);
        r.post("/api/v1/notice/clear", CommunityRoutes::clearNotices);
        r.get("/api/v1/user/home/{id}", CommunityRoutes::userHome);
    }

    // ---------------------------------------------------------------- views

    private static Map<String, Object> topicBean(State.Topic t) {
        return t == null ? null : Out.obj("topic_id", t.topic_id, "name", t.name, "desc", t.desc, "image", t.image);
    }

    private static Map<String, Object> commentBean(State st, State.Comment c) {
        return Out.obj("user_id", c.user_id, "content", c.content, "post_id", c.post_id,
                "reply_user_id", c.reply_user_id, "comment_id", c.comment_id,
                "user", st.userBean(st.user(c.user_id)),
                "reply_user", c.reply_user_id == 0 ? null : st.userBean(st.user(c.reply_user_id)));
    }

    private static List<State.Comment> commentsOf(State st, int postId) {
        List<State.Comment> out = new ArrayList<>();
        for (State.Comment c : st.d.comments) {
            if (c.post_id == postId) {
                out.add(c);
            }
        }
        Collections.sort(out, (a, b) -> a.created_time.compareTo(b.created_time));
        return out;
    }

    private static Map<String, Object> itemBean(State st, State.Post p, State.User me) {
        List<Object> comments = new ArrayList<>();
        for (State.Comment c : commentsOf(st, p.post_id)) {
            comments.add(commentBean(st, c));
        }
        return Out.obj("content", p.content, "created_time", p.created_time, "image", p.image,
                "school_id", String.valueOf(p.school_id), "like_count", p.likes.size(),
                "is_like", p.likes.contains(me.user_id), "post_id", p.post_id, "comments_count", comments.size(),
                "topic", topicBean(st.topic(p.topic_id)), "user", st.userBean(st.user(p.user_id)),
                "comments", comments);
    }

    private static Map<String, Object> postPage(State st, List<State.Post> all, int page, State.User me) {
        Collections.sort(all, (a, b) -> b.created_time.compareTo(a.created_time));
        List<Object> items = new ArrayList<>();
        for (State.Post p : Out.slice(all, page, Out.PAGE_SIZE)) {
            items.add(itemBean(st, p, me));
        }
        return Out.obj("current_page", page, "total", all.size(), "page_size", Out.PAGE_SIZE,
                "time", State.now(), "item", items);
    }

    private static State.Post postOf(Req q) {
        State.Post p = q.st.post(q.id("id"));
        if (p == null) {
            throw Out.fail(404, "动态不存在或已删除");
        }
        return p;
    }

    // ---------------------------------------------------------------- posts

    /**
     * The school (type 2) or household (type 1) a post list or a new post belongs to: the school of
     * the parent's baby or of the teacher, or the community id. Returns {type, schoolId, communityId}.
     */
    private static int[] scope(Req q, State.User u, String typeText, String role, String babyId, String communityId) {
        if ("2".equals(typeText)) {
            State.School s;
            if ("parent".equals(role)) {
                if (babyId == null || babyId.isEmpty()) {
                    throw Out.fail(400, "缺少参数: babyId");
                }
                int id;
                try {
                    id = (int) Double.parseDouble(babyId);
                } catch (NumberFormatException e) {
                    throw Out.fail(404, "宝贝不存在");
                }
                s = ParentRoutes.schoolOf(q.st, q.st.myBaby(u, id));
            } else if ("teacher".equals(role)) {
                s = q.st.schoolOfTeacher(u);
            } else {
                throw Out.fail(400, "参数格式错误: role");
            }
            return new int[]{2, s.school_id, 0};
        }
        if ("1".equals(typeText)) {
            try {
                int id = (int) Double.parseDouble(communityId);
                if (id <= 0) {
                    throw new NumberFormatException();
                }
                return new int[]{1, 0, id};
            } catch (RuntimeException e) {
                throw Out.fail(400, "缺少参数: communityId");
            }
        }
        throw Out.fail(400, "参数格式错误: type");
    }

    private static boolean inScope(State.Post p, int[] scope) {
        return p.type == scope[0] && (scope[0] == 2 ? p.school_id == scope[1] : p.community_id == scope[2]);
    }

    private static Object refresh(Req q) {
        State.User u = q.user();
        int[] scope = scope(q, u, q.q("type"), q.q("role"), q.q("babyId"), q.q("communityId"));
        List<State.Post> all = new ArrayList<>();
        for (State.Post p : q.st.d.posts) {
            if (inScope(p, scope)) {
                all.add(p);
            }
        }
        return Out.ok(postPage(q.st, all, q.page(), u));
    }

    private static Object topics(Req q) {
        q.user();
        int type = q.intParam("type", 0);
        List<Object> out = new ArrayList<>();
        for (State.Topic t : q.st.d.topics) {
            if (type == 0 || t.type == type) {
                out.add(topicBean(t));
            }
        }
        return Out.ok(out);
    }

    private static Object topicPosts(Req q) {
        State.User u = q.user();
        State.Topic t = q.st.topic(q.id("topicId"));
        if (t == null) {
            throw Out.fail(404, "话题不存在");
        }
        List<State.Post> all = new ArrayList<>();
        for (State.Post p : q.st.d.posts) {
            if (p.topic_id == t.topic_id) {
                all.add(p);
            }
        }
        return Out.ok(postPage(q.st, all, q.page(), u));
    }

    private static Object detail(Req q) {
        State.User u = q.user();
        State.Post p = postOf(q);
        Map<String, Object> data = itemBean(q.st, p, u);
        data.put("topic_id", p.topic_id);
        data.put("user_id", p.user_id);
        return Out.ok(data);
    }

    private static Object publish(Req q) {
        State.User u = q.user();
        String content = AuthAndUserRoutes.need(q, "content");
        int[] scope = scope(q, u, q.js("type"), q.js("role"), q.js("babyId"), q.js("communityId"));
        State.Post p = new State.Post();
        String topicId = q.js("topicId");
        if (topicId != null && !topicId.isEmpty()) {
            State.Topic t;
            try {
                t = q.st.topic((int) Double.parseDouble(topicId));
            } catch (NumberFormatException e) {
                t = null;
            }
            if (t == null || t.type != scope[0]) {
                throw Out.fail(404, "话题不存在");
            }
            p.topic_id = t.topic_id;
        }
        JsonElement images = q.json().get("image");
        if (images != null && images.isJsonArray()) {
            for (JsonElement e : images.getAsJsonArray()) {
                p.image.add(e.getAsString());
            }
        }
        if (p.image.size() > 9) {
            throw Out.fail(400, "最多只能上传9张图片");
        }
        p.post_id = State.nextId(q.st.d.posts, x -> x.post_id);
        p.user_id = u.user_id;
        p.type = scope[0];
        p.school_id = scope[1];
        p.community_id = scope[2];
        p.content = content;
        p.created_time = State.now();
        q.st.d.posts.add(p);
        return Out.ok("发布成功", Out.obj("id", p.post_id));
    }

    private static void notify(State st, int receiver, State.User trigger, int type, State.Post p, String content) {
        if (receiver == trigger.user_id || st.user(receiver) == null) {
            return;
        }
        State.PostNotice n = new State.PostNotice();
        n.notice_id = State.nextId(st.d.post_notices, x -> x.notice_id);
        n.user_id = receiver;
        n.trigger_user_id = trigger.user_id;
        n.trigger_type = type;
        n.post_id = p.post_id;
        n.content = content;
        n.created_time = State.now();
        st.d.post_notices.add(n);
    }

    private static Object comment(Req q) {
        State.User u = q.user();
        State.Post p = postOf(q);
        String content = AuthAndUserRoutes.need(q, "content");
        int replyTo = 0;
        String reply = q.js("replyUserId");
        if (reply != null && !reply.isEmpty()) {
            try {
                replyTo = (int) Double.parseDouble(reply);
            } catch (NumberFormatException e) {
                replyTo = -1;
            }
            if (q.st.user(replyTo) == null) {
                throw Out.fail(404, "回复的用户不存在");
            }
        }
        State.Comment c = new State.Comment();
        c.comment_id = State.nextId(q.st.d.comments, x -> x.comment_id);
        c.post_id = p.post_id;
        c.user_id = u.user_id;
        c.reply_user_id = replyTo;
        c.content = content;
        c.created_time = State.now();
        q.st.d.comments.add(c);
        notify(q.st, p.user_id, u, 1, p, content);
        if (replyTo != 0 && replyTo != p.user_id) {
            notify(q.st, replyTo, u, 1, p, content);
        }
        return Out.ok("评论成功", null);
    }

    /** Likes the post, or takes the like back when the user already liked it; answers the new total. */
    private static Object like(Req q) {
        State.User u = q.user();
        State.Post p = postOf(q);
        if (p.likes.contains(u.user_id)) {
            p.likes.remove(Integer.valueOf(u.user_id));
        } else {
            p.likes.add(u.user_id);
            notify(q.st, p.user_id, u, 2, p, "赞了你的动态");
        }
        return Out.ok(Out.obj("total", p.likes.size()));
    }

    private static Object deletePost(Req q) {
        State.User u = q.user();
        State.Post p = postOf(q);
        if (p.user_id != u.user_id) {
            throw Out.fail(403, "只能删除自己发布的动态");
        }
        q.st.d.posts.remove(p);
        q.st.d.comments.removeIf(c -> c.post_id == p.post_id);
        q.st.d.post_notices.removeIf(n -> n.post_id == p.post_id);
        return Out.ok("删除成功", null);
    }

    private static Object deleteComment(Req q) {
        State.User u = q.user();
        int id = q.id("id");
        for (State.Comment c : q.st.d.comments) {
            if (c.comment_id == id) {
                State.Post p = q.st.post(c.post_id);
                if (c.user_id != u.user_id && (p == null || p.user_id != u.user_id)) {
                    throw Out.fail(403, "无权删除该评论");
                }
                q.st.d.comments.remove(c);
                return Out.ok("删除成功", null);
            }
        }
        throw Out.fail(404, "评论不存在");
    }

    // ---------------------------------------------------------------- messages and timeline

    /** The user's interaction messages from the second of "time" on (all when empty; times have whole seconds), newest first. */
    private static Object notices(Req q) {
        State.User u = q.user();
        String time = q.q("time");
        int page = q.page();
        int size = Math.min(50, Math.max(1, q.intParam("pageSize", Out.PAGE_SIZE)));
        List<State.PostNotice> all = new ArrayList<>();
        for (State.PostNotice n : q.st.d.post_notices) {
            if (n.user_id == u.user_id && (time == null || time.isEmpty() || n.created_time.compareTo(time) >= 0)) {
                all.add(n);
            }
        }
        Collections.sort(all, (a, b) -> b.created_time.compareTo(a.created_time));
        List<Object> items = new ArrayList<>();
        for (State.PostNotice n : Out.slice(all, page, size)) {
            State.Post p = q.st.post(n.post_id);
            items.add(Out.obj("is_read", n.is_read, "notice_id", n.notice_id, "post_id", n.post_id,
                    "trigger_type", n.trigger_type, "content", n.content, "created_time", n.created_time,
                    "post_image", p == null || p.image.isEmpty() ? "" : p.image.get(0),
                    "trigger_user", q.st.userBean(q.st.user(n.trigger_user_id))));
        }
        return Out.ok(Out.obj("total", all.size(), "current_page", page, "page_size", size,
                "time", State.now(), "items", items));
    }

    /** Deletes the user's messages listed under "ids", or all of them when no ids are given. */
    private static Object clearNotices(Req q) {
        State.User u = q.user();
        JsonElement ids = q.json().get("ids");
        final List<Integer> list = new ArrayList<>();
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement e : ids.getAsJsonArray()) {
                list.add(e.getAsInt());
            }
        }
        final boolean all = ids == null;
        q.st.d.post_notices.removeIf(n -> n.user_id == u.user_id && (all || list.contains(n.notice_id)));
        return Out.ok("清除成功", null);
    }

    private static Object userHome(Req q) {
        q.user();
        State.User owner = q.st.user(q.id("id"));
        if (owner == null) {
            throw Out.fail(404, "用户不存在");
        }
        int page = q.page();
        List<State.Post> all = new ArrayList<>();
        for (State.Post p : q.st.d.posts) {
            if (p.user_id == owner.user_id) {
                all.add(p);
            }
        }
        Collections.sort(all, (a, b) -> b.created_time.compareTo(a.created_time));
        List<Object> items = new ArrayList<>();
        for (State.Post p : Out.slice(all, page, Out.PAGE_SIZE)) {
            items.add(Out.obj("post_id", p.post_id, "topic_id", p.topic_id, "created_time", p.created_time,
                    "content", p.content, "topic", topicBean(q.st.topic(p.topic_id)), "image", p.image));
        }
        return Out.ok(Out.obj("userInfo", q.st.userBean(owner), "posts", Out.obj("total", all.size(),
                "current_page", page, "page_size", Out.PAGE_SIZE, "items", items)));
    }
}
