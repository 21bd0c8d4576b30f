// Stand-in for the app's backend server: the in-memory state (seeded from stubserver/seed.json on
// the class path), the token store, the SMS codes and the lookups shared by the route classes.
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class State {

    // ---------------------------------------------------------------- model (seed.json shapes)

    static final class User {
        int user_id;
        String phone = "";
        String password = "";
        String nickname = "";
        String name = "";
        String avatar = "";
        String signature = "";
        String gender = "";
        String cover_url = "";
        String community_name = "";
        String remark = "";
        int id_type;
        List<String> image = new ArrayList<>();
        boolean is_check;
        /** School a teacher has joined; 0 for none. */
        int school_id;
        String id_number = "";
        String id_address = "";
        String id_authority = "";
        String id_valid_date = "";
        String id_photo_front = "";
        String id_photo_back = "";
    }

    static final class Recipe {
        int type;
        List<String> content = new ArrayList<>();
    }

    static final class School {
        int school_id;
        String name = "";
        int type;
        String logo = "";
        String background = "";
        String address = "";
        String phone = "";
        List<String> real_scene = new ArrayList<>();
        /** Code a teacher enters to join the school. */
        String auth_code = "";
        int unit_id;
        String created_at = "";
        String updated_at = "";
        int view_count;
        /** Keys of the door QR codes of this school. */
        List<String> door_keys = new ArrayList<>();
        /** Weekly menu: "monday".."friday" to the meals of that day. */
        Map<String, List<Recipe>> recipes = new LinkedHashMap<>();
    }

    static final class ClockConfig {
        String gotoTime = "08:00";
        String letOutTime = "17:00";
        String absenteeismTime = "10,09:00";
    }

    static final class Clazz {
        int class_id;
        int school_id;
        String name = "";
        /** Code a parent enters to ask for a baby to join the class. */
        String auth_code = "";
        Map<String, Map<String, List<String>>> schedule = new LinkedHashMap<>();
        ClockConfig clock_config = new ClockConfig();
    }

    static final class ClassTeacher {
        int class_id;
        int user_id;
        boolean is_head;
        /** Subject code (see dict.subjects); "" in a kindergarten. */
        String subject = "";
    }

    static final class Baby {
        int baby_id;
        String name = "";
        String nickname = "";
        String avatar = "";
        String birthday = "";
        int gender;
        int created_user_id;
        int class_id;
        String seat = "";
        int room_num;
        String card_number;
        List<String> position = new ArrayList<>();
        /** Comma list of the 1-based function codes opened for this baby. */
        String permissions = "";
        String valid_time = "";
    }

    static final class Relation {
        int baby_id;
        int user_id;
        String relation = "";
    }

    static final class Invite {
        int invite_id;
        int baby_id;
        int invite_user_id;
        String name = "";
        String phone = "";
        String relation = "";
        /** 0 waiting, 1 accepted. */
        int status;
        String created_time = "";
    }

    static final class Apply {
        int apply_id;
        int class_id;
        int baby_id;
        int user_id;
        /** 0 waiting, 1 passed. */
        int status;
        String created_time = "";
    }

    static final class Work {
        int work_id;
        int class_id;
        int user_id;
        int subject;
        String content = "";
        List<String> images = new ArrayList<>();
        String created_time = "";
        String completed_time = "";
    }

    static final class Clock {
        int clock_id;
        int baby_id;
        /** yyyy-MM-dd */
        String date = "";
        /** HH:mm:ss */
        String time = "";
        /** 1 arrival (up / enter), 2 departure (down / outer). */
        int type;
        int status;
        String role = "";
        String image_url = "";
    }

    static final class Bulletin {
        int bulletin_id;
        int school_id;
        /** "parent", "teacher" or "all". */
        String role = "all";
        String title = "";
        String img = "";
        String body = "";
        int is_top;
        String created_time = "";
        int view_count;
        List<Integer> read_by = new ArrayList<>();
    }

    static final class Topic {
        int topic_id;
        int type;
        String name = "";
        String desc = "";
        String image = "";
    }

    static final class Post {
        int post_id;
        int user_id;
        /** 1 household (community), 2 school. */
        int type;
        int school_id;
        int community_id;
        int topic_id;
        String content = "";
        List<String> image = new ArrayList<>();
        String created_time = "";
        List<Integer> likes = new ArrayList<>();
    }

    static final class Comment {
        int comment_id;
        int post_id;
        int user_id;
        int reply_user_id;
        String content = "";
        String created_time = "";
    }

    static final class PostNotice {
        int notice_id;
        /** Receiver. */
        int user_id;
        int trigger_user_id;
        /** 1 comment, 2 like. */
        int trigger_type;
        int post_id;
        String content = "";
        String created_time = "";
        int is_read;
    }

    static final class Function {
        int p_id;
        String name = "";
        String package_ids = "";
        String img = "";
        String desc = "";
        double price;
        double price_preferential;
        double price_actual;
        String price_str = "";
        int is_type;
        /** Days of service one purchase adds. */
        int days = 365;
    }

    static final class ServiceClass {
        int class_id;
        int type;
        String name = "";
        int sort;
    }

    static final class Service {
        int service_id;
        int class_id;
        String pic = "";
        String name = "";
        String desc = "";
        String tel = "";
    }

    static final class Trade {
        int trade_id;
        int user_id;
        int baby_id;
        String order_id = "";
        String title = "";
        String price = "";
        String type = "2";
        String pay_type = "";
        String shop_desc = "";
        String create_time = "";
    }

    static final class Order {
        String order_id;
        int user_id;
        int baby_id;
        int p_id;
        String pay_type;
        double amount;
        boolean paid;
        String created_time;
    }

    static final class Advert {
        String img_url = "";
        String img = "";
        String url = "";
    }

    static final class Version {
        String version = "";
        String update = "";
        String title = "";
        String desc = "";
        String cancel_message = "";
        String confirm_message = "";
        int is_check;
    }

    static final class Page {
        String title = "";
        String body = "";
    }

    static final class Feedback {
        int user_id;
        String type;
        String content;
        List<String> images = new ArrayList<>();
        String created_time;
    }

    static final class Alarm {
        int user_id;
        String location;
        String time;
    }

    static final class Data {
        List<User> users = new ArrayList<>();
        List<School> schools = new ArrayList<>();
        List<Clazz> classes = new ArrayList<>();
        List<ClassTeacher> class_teachers = new ArrayList<>();
        List<Baby> babies = new ArrayList<>();
        List<Relation> relations = new ArrayList<>();
        List<Invite> invites = new ArrayList<>();
        List<Apply> class_applies = new ArrayList<>();
        List<Work> works = new ArrayList<>();
        List<Clock> clocks = new ArrayList<>();
        List<Bulletin> bulletins = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<PostNotice> post_notices = new ArrayList<>();
        List<Function> functions = new ArrayList<>();
        List<ServiceClass> service_classes = new ArrayList<>();
        List<Service> services = new ArrayList<>();
        List<Trade> trades = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        List<Alarm> alarms = new ArrayList<>();
        List<Feedback> feedbacks = new ArrayList<>();
        Map<String, String> baby_relation = new LinkedHashMap<>();
        Map<String, String> student_position = new LinkedHashMap<>();
        Map<String, String> subjects = new LinkedHashMap<>();
        Map<String, String> recipe_types = new LinkedHashMap<>();
        Map<String, String> attendance_status = new LinkedHashMap<>();
        Map<String, Page> pages = new LinkedHashMap<>();
        Advert splash_advert = new Advert();
        Advert provider_advert = new Advert();
        Version version = new Version();
    }

    private static final class Token {
        final int userId;
        boolean outOfDate;
        /** The token a refresh issued for this one; refreshing again answers the same. */
        String replacedBy;

        Token(int userId) {
            this.userId = userId;
        }
    }

    private static final class Sms {
        final String code;
        final String tpl;
        final long at;

        Sms(String code, String tpl, long at) {
            this.code = code;
            this.tpl = tpl;
            this.at = at;
        }
    }

    static final long SMS_VALID_MS = 10 * 60 * 1000L;

    final Data d;
    final Path uploadDir;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    /** "userId:babyId" to the time that user last opened the class works of that baby. */
    final Map<String, String> worksSeen = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private State(Data d, Path uploadDir) {
        this.d = d;
        this.uploadDir = uploadDir;
    }

    /**
     * Reads /stubserver/seed.json from the class path. "{today}", "{today-N}" and "{today+N}" in
     * the file become yyyy-MM-dd dates relative to the day of loading, so seeded records stay
     * recent.
     */
    static State load() throws IOException {
        InputStream in = State.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) {
            throw new IOException("stubserver/seed.json is not on the class path");
        }
        String text;
        try {
            text = new String(Req.readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        Matcher m = Pattern.compile("\\{today([+-]\\d+)?\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int offset = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
            m.appendReplacement(sb, dayOffset(offset));
        }
        m.appendTail(sb);
        Data data = new Gson().fromJson(sb.toString(), Data.class);
        return new State(data, Files.createTempDirectory("stubserver-uploads"));
    }

    // ---------------------------------------------------------------- tokens and codes

    String newToken(int userId) {
        String t = hex(random, 16);
        tokens.put(t, new Token(userId));
        return t;
    }

    User userForToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || user(t.userId) == null) {
            throw Out.fail(Out.TOKEN_INVALID, "token无效，请重新登录");
        }
        if (t.outOfDate) {
            throw Out.fail(Out.TOKEN_OUT_OF_DATE, "token已过期");
        }
        return user(t.userId);
    }

    /**
     * Issues a new token for the user of a known token (out of date or not) and marks the old one
     * out of date. A second refresh with the same old token answers the same new token, so calls
     * that failed together can all recover.
     */
    String refreshToken(String old) {
        Token t = old == null ? null : tokens.get(old);
        if (t == null || user(t.userId) == null) {
            throw Out.fail(Out.TOKEN_INVALID, "token无效，请重新登录");
        }
        if (t.replacedBy == null || !tokens.containsKey(t.replacedBy)) {
            t.outOfDate = true;
            t.replacedBy = newToken(t.userId);
        }
        return t.replacedBy;
    }

    boolean expireToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null) {
            return false;
        }
        t.outOfDate = true;
        return true;
    }

    void dropTokensOf(int userId) {
        Iterator<Map.Entry<String, Token>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().userId == userId) {
                it.remove();
            }
        }
    }

    String newSmsCode(String phone, String tpl) {
        String code = String.format("%06d", random.nextInt(1000000));
        sms.put(phone, new Sms(code, tpl, System.currentTimeMillis()));
        return code;
    }

    String smsCode(String phone) {
        Sms s = sms.get(phone);
        return s == null ? null : s.code;
    }

    /** Checks and uses up the code last sent to the phone for the template. */
    void useSmsCode(String phone, String tpl, String code) {
        Sms s = sms.get(phone);
        if (s == null || !s.tpl.equals(tpl) || code == null || !s.code.equals(code.trim())) {
            throw Out.fail(400, "验证码错误");
        }
        if (System.currentTimeMillis() - s.at > SMS_VALID_MS) {
            sms.remove(phone);
            throw Out.fail(400, "验证码已过期，请重新获取");
        }
        sms.remove(phone);
    }

    String randomHex(int bytes) {
        return hex(random, bytes);
    }

    // ---------------------------------------------------------------- lookups

    User user(int id) {
        for (User u : d.users) {
            if (u.user_id == id) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String phone) {
        for (User u : d.users) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    School school(int id) {
        for (School s : d.schools) {
            if (s.school_id == id) {
                return s;
            }
        }
        return null;
    }

    Clazz clazz(int id) {
        for (Clazz c : d.classes) {
            if (c.class_id == id) {
                return c;
            }
        }
        return null;
    }

    Baby baby(int id) {
        for (Baby b : d.babies) {
            if (b.baby_id == id) {
                return b;
            }
        }
        return null;
    }

    School schoolOf(Baby b) {
        Clazz c = clazz(b.class_id);
        return c == null ? null : school(c.school_id);
    }

    Relation relation(int babyId, int userId) {
        for (Relation r : d.relations) {
            if (r.baby_id == babyId && r.user_id == userId) {
                return r;
            }
        }
        return null;
    }

    List<Relation> relationsOfBaby(int babyId) {
        List<Relation> out = new ArrayList<>();
        for (Relation r : d.relations) {
            if (r.baby_id == babyId) {
                out.add(r);
            }
        }
        return out;
    }

    List<Baby> babiesOf(User u) {
        List<Baby> out = new ArrayList<>();
        for (Relation r : d.relations) {
            if (r.user_id == u.user_id && baby(r.baby_id) != null) {
                out.add(baby(r.baby_id));
            }
        }
        return out;
    }

    List<Baby> babiesInClass(int classId) {
        List<Baby> out = new ArrayList<>();
        for (Baby b : d.babies) {
            if (b.class_id == classId) {
                out.add(b);
            }
        }
        return out;
    }

    /** The baby with that id when the user is one of its family, else a failure. */
    Baby myBaby(User u, int babyId) {
        Baby b = baby(babyId);
        if (b == null) {
            throw Out.fail(404, "宝贝不存在");
        }
        if (relation(babyId, u.user_id) == null) {
            throw Out.fail(403, "您不是该宝贝的家长");
        }
        return b;
    }

    List<ClassTeacher> teachersOfClass(int classId) {
        List<ClassTeacher> out = new ArrayList<>();
        for (ClassTeacher t : d.class_teachers) {
            if (t.class_id == classId && user(t.user_id) != null) {
                out.add(t);
            }
        }
        return out;
    }

    List<ClassTeacher> classesOfTeacher(User u) {
        List<ClassTeacher> out = new ArrayList<>();
        for (ClassTeacher t : d.class_teachers) {
            if (t.user_id == u.user_id && clazz(t.class_id) != null) {
                out.add(t);
            }
        }
        return out;
    }

    /** The user's teaching entry for the class, else a failure. */
    ClassTeacher teacherOf(User u, int classId) {
        if (clazz(classId) == null) {
            throw Out.fail(404, "班级不存在");
        }
        for (ClassTeacher t : d.class_teachers) {
            if (t.class_id == classId && t.user_id == u.user_id) {
                return t;
            }
        }
        throw Out.fail(403, "您不是该班级的老师");
    }

    /** A student of one of the user's classes, else a failure. */
    Baby studentOf(User u, int studentId) {
        Baby b = baby(studentId);
        if (b == null || b.class_id == 0) {
            throw Out.fail(404, "学生不存在");
        }
        teacherOf(u, b.class_id);
        return b;
    }

    School schoolOfTeacher(User u) {
        School s = school(u.school_id);
        if (s == null) {
            throw Out.fail(403, "您还未加入学校");
        }
        return s;
    }

    Topic topic(int id) {
        for (Topic t : d.topics) {
            if (t.topic_id == id) {
                return t;
            }
        }
        return null;
    }

    Post post(int id) {
        for (Post p : d.posts) {
            if (p.post_id == id) {
                return p;
            }
        }
        return null;
    }

    Function function(int id) {
        for (Function f : d.functions) {
            if (f.p_id == id) {
                return f;
            }
        }
        return null;
    }

    Order order(String id) {
        for (Order o : d.orders) {
            if (o.order_id.equals(id)) {
                return o;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- shared views

    Map<String, Object> userInfo(User u) {
        return Out.obj("user_id", u.user_id, "avatar", u.avatar, "nickname", u.nickname,
                "signature", u.signature, "name", u.name, "gender", u.gender, "phone", u.phone,
                "community_name", u.community_name, "remark", u.remark, "id_type", u.id_type,
                "image", u.image, "isFollow", false, "is_teacher", u.school_id > 0 && school(u.school_id) != null,
                "is_parent", !babiesOf(u).isEmpty());
    }

    Map<String, Object> userBean(User u) {
        if (u == null) {
            return null;
        }
        return Out.obj("name", u.name, "nickname", u.nickname, "avatar", u.avatar, "user_id", u.user_id,
                "signature", u.signature, "cover_url", u.cover_url, "phone", u.phone);
    }

    String displayName(User u) {
        if (u == null) {
            return "";
        }
        return u.nickname.isEmpty() ? u.name : u.nickname;
    }

    String relationLabel(String key) {
        String v = d.baby_relation.get(key);
        return v == null ? key : v;
    }

    String subjectLabel(String code) {
        String v = d.subjects.get(code);
        return v == null ? "" : v;
    }

    String positionDisplay(List<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            String v = d.student_position.get(k);
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(v == null ? k : v);
        }
        return sb.toString();
    }

    String statusLabel(int status) {
        String v = d.attendance_status.get(String.valueOf(status));
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------- ids, dates, hashes

    static <T> int nextId(List<T> list, ToIntFunction<T> id) {
        int max = 0;
        for (T t : list) {
            max = Math.max(max, id.applyAsInt(t));
        }
        return max + 1;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return dayOffset(0);
    }

    static String dayOffset(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Parses with the pattern strictly; null when the text does not fit. */
    static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String hex(SecureRandom random, int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return hex(b);
    }
}
