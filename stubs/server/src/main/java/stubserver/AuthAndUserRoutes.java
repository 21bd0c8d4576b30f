// Stand-in for the app's backend server: log-in, SMS codes, registration, passwords, the user's
// profile and identity check, dictionaries, file upload, token refresh, the version record and the
// splash advert.
package stubserver;

import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class AuthAndUserRoutes {

    static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** Key the app signs the captcha request with (RegisterAndForgetActivity). */
    private static final String CAPTCHA_SIGN_KEY = "SIGN_KEY_PLACEHOLDER";

    private AuthAndUserRoutes() {
    }

    static void register(Router r) {
        r.post("/api/v1/auth/login", AuthAndUserRoutes::login);
        r.get("/api/v1/captcha/send", AuthAndUserRoutes::sendCaptcha);
        r.post("/api/v1/auth/register", AuthAndUserRoutes::registerUser);
        r.post("/api/v1/auth/passwordReset", AuthAndUserRoutes::resetPassword);
        r.get("/api/v1/auth/refreshToken", q -> Out.ok(Out.obj("token", q.st.refreshToken(q.q("token")))));
        r.get("/api/v1/user/detail", q -> Out.ok(q.st.userInfo(q.user())));
        r.get("/api/v1/user/detail/{id}", AuthAndUserRoutes::userById);
        r.post("/api/v1/user/modify", AuthAndUserRoutes::modifyUser);
        r.post("/api/v1/user/feedback", q -> feedback(q, q.user()));
        r.post("/api/v1/user/passwordModify", AuthAndUserRoutes::modifyPassword);
        r.post("/api/v1/user/idcardocr", AuthAndUserRoutes::idCardOcr);
        r.post("/api/v1/user/auth", AuthAndUserRoutes::authenticate);
        r.get("/api/v1/dict/studentPosition", q -> {
            q.user();
            return Out.ok(q.st.d.student_position);
        });
        r.get("/api/v1/dict/babyRelation", q -> {
            q.user();
            return Out.ok(q.st.d.baby_relation);
        });
        r.post("/api/v1/file/upload", AuthAndUserRoutes::upload);
        r.get("/api/app/version-info", AuthAndUserRoutes::versionInfo);
        r.get("/api/v1/advert/splash", q -> q.st.d.splash_advert == null ? Out.ok(null)
                : Out.ok(Out.obj("img_url", q.st.d.splash_advert.img_url, "url", q.st.d.splash_advert.url)));
        r.get("/h5/page/{name}", q -> {
            State.Page p = q.st.d.pages.get(q.path("name"));
            return p == null ? new StubServer.Raw(404, "text/plain", new byte[0]) : StubServer.Raw.html(p.title, p.body);
        });
    }

    private static Object login(Req q) {
        String phone = q.need("phone");
        String password = q.need("password");
        State.User u = q.st.userByPhone(phone);
        if (u == null) {
            throw Out.fail(404, "该手机号未注册");
        }
        if (!u.password.equals(password)) {
            throw Out.fail(400, "密码错误");
        }
        return Out.ok("登录成功", Out.obj("token", q.st.newToken(u.user_id), "isCheck", u.is_check,
                "sessionId", q.st.randomHex(12)));
    }

    private static Object sendCaptcha(Req q) {
        String phone = checkPhone(q.need("phone"));
        String key = q.need("verifyKey");
        String tpl = q.need("tpl");
        if (!key.equalsIgnoreCase(State.md5(phone + CAPTCHA_SIGN_KEY))) {
            throw Out.fail(403, "验证失败，请重试");
        }
        boolean registered = q.st.userByPhone(phone) != null;
        if ("reg".equals(tpl)) {
            if (registered) {
                throw Out.fail(409, "该手机号已注册");
            }
        } else if ("modifyPwd".equals(tpl)) {
            if (!registered) {
                throw Out.fail(404, "该手机号未注册");
            }
        } else {
            throw Out.fail(400, "不支持的短信模板");
        }
        String code = q.st.newSmsCode(phone, tpl);
        // The SMS gateway stand-in: the code goes to stdout (and GET /stub/smsCode) instead of a phone.
        System.out.println("[sms] " + phone + " " + code);
        return Out.ok("验证码已发送", null);
    }

    private static Object registerUser(Req q) {
        String phone = checkPhone(need(q, "phone"));
        String password = checkPassword(need(q, "password"));
        String code = need(q, "code");
        if (q.st.userByPhone(phone) != null) {
            throw Out.fail(409, "该手机号已注册");
        }
        q.st.useSmsCode(phone, "reg", code);
        State.User u = new State.User();
        u.user_id = State.nextId(q.st.d.users, x -> x.user_id);
        u.phone = phone;
        u.password = password;
        u.nickname = "用户" + phone.substring(7);
        q.st.d.users.add(u);
        return Out.ok("注册成功", Out.obj("token", q.st.newToken(u.user_id)));
    }

    private static Object resetPassword(Req q) {
        String phone = checkPhone(need(q, "phone"));
        String password = checkPassword(need(q, "password"));
        String code = need(q, "code");
        State.User u = q.st.userByPhone(phone);
        if (u == null) {
            throw Out.fail(404, "该手机号未注册");
        }
        q.st.useSmsCode(phone, "modifyPwd", code);
        u.password = password;
        q.st.dropTokensOf(u.user_id);
        return Out.ok("密码重置成功", null);
    }

    private static Object userById(Req q) {
        q.user();
        State.User u = q.st.user(q.id("id"));
        if (u == null) {
            throw Out.fail(404, "用户不存在");
        }
        return Out.ok(q.st.userInfo(u));
    }

    private static Object modifyUser(Req q) {
        State.User u = q.user();
        String nickname = q.js("nickname");
        String signature = q.js("signature");
        String gender = q.js("gender");
        if (nickname != null && (nickname.trim().isEmpty() || nickname.length() > 20)) {
            throw Out.fail(400, "昵称长度应为1-20个字符");
        }
        if (signature != null && signature.length() > 30) {
            throw Out.fail(400, "个性签名不能超过30个字");
        }
        if (gender != null && !"1".equals(gender) && !"2".equals(gender)) {
            throw Out.fail(400, "性别参数错误");
        }
        if (nickname != null) {
            u.nickname = nickname.trim();
        }
        if (signature != null) {
            u.signature = signature;
        }
        if (gender != null) {
            u.gender = gender;
        }
        if (q.js("avatar") != null) {
            u.avatar = q.js("avatar");
        }
        if (q.js("cover") != null) {
            u.cover_url = q.js("cover");
        }
        return Out.ok("修改成功", null);
    }

    /** FeedBackActivity posts its feedback here: {type: 1|2, content, images?: [paths]}. */
    private static Object feedback(Req q, State.User u) {
        String type = q.js("type");
        String content = need(q, "content");
        if (!"1".equals(type) && !"2".equals(type)) {
            throw Out.fail(400, "请选择反馈类型");
        }
        if (content.length() > 300) {
            throw Out.fail(400, "反馈内容不能超过300个字");
        }
        State.Feedback f = new State.Feedback();
        f.user_id = u.user_id;
        f.type = type;
        f.content = content;
        JsonElement images = q.json().get("images");
        if (images != null && images.isJsonArray()) {
            for (JsonElement image : images.getAsJsonArray()) {
                f.images.add(image.getAsString());
            }
        }
        if (f.images.size() > 4) {
            throw Out.fail(400, "最多上传4张图片");
        }
        f.created_time = State.now();
        q.st.d.feedbacks.add(f);
        return Out.ok("提交成功，感谢您的反馈", null);
    }

    private static Object modifyPassword(Req q) {
        State.User u = q.user();
        String old = need(q, "oldPassword");
        String password = checkPassword(need(q, "password"));
        if (!u.password.equals(old)) {
            throw Out.fail(400, "原密码错误");
        }
        u.password = password;
        q.st.dropTokensOf(u.user_id);
        return Out.ok("修改成功", null);
    }

    /**
     * ID card OCR stand-in: no served package reads ID cards, so nothing is read from the photo.
     * The photo must be one uploaded to this server; the fields come from the identity data stored
     * for the user (seeded, or submitted earlier through /api/v1/user/auth).
     */
    private static Object idCardOcr(Req q) {
        State.User u = q.user();
        String path = q.need("path");
        String side = q.need("type");
        if (!"0".equals(side) && !"1".equals(side)) {
            throw Out.fail(400, "参数格式错误: type");
        }
        int at = path.indexOf("/files/");
        Path file = at < 0 ? null : q.st.uploadDir.resolve(Req.decode(path.substring(at + 7))).normalize();
        if (file == null || !file.startsWith(q.st.uploadDir) || !Files.isRegularFile(file)) {
            throw Out.fail(404, "未找到证件照片，请重新上传");
        }
        if (u.id_number.isEmpty()) {
            throw Out.fail(400, "未能识别证件信息，请手动填写");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if ("0".equals(side)) {
            u.id_photo_front = path;
            String n = u.id_number;
            data.put("id_number", n);
            data.put("name", u.name);
            data.put("sex", (n.charAt(16) - '0') % 2 == 1 ? "男" : "女");
            data.put("address", u.id_address);
            data.put("birth", n.substring(6, 10) + "-" + n.substring(10, 12) + "-" + n.substring(12, 14));
        } else {
            u.id_photo_back = path;
            data.put("authority", u.id_authority);
            data.put("valid_date", u.id_valid_date);
        }
        return Out.ok("识别成功", data);
    }

    private static Object authenticate(Req q) {
        State.User u = q.user();
        String name = need(q, "name");
        String idNumber = need(q, "idNumber").toUpperCase();
        if (u.is_check) {
            throw Out.fail(409, "该用户身份已验证");
        }
        if (!validIdNumber(idNumber)) {
            throw Out.fail(400, "身份证号码不正确");
        }
        u.name = name;
        u.id_number = idNumber;
        if (q.js("idPhotoFront") != null) {
            u.id_photo_front = q.js("idPhotoFront");
        }
        if (q.js("idPhotoBack") != null) {
            u.id_photo_back = q.js("idPhotoBack");
        }
        u.is_check = true;
        return Out.ok("认证成功", null);
    }

    private static Object upload(Req q) throws java.io.IOException {
        q.user();
        Req.Part file = q.parts.get("file");
        if (file == null || file.filename == null || file.data.length == 0) {
            throw Out.fail(400, "请选择要上传的文件");
        }
        String dir = q.q("dir");
        if (dir == null || !dir.matches("[A-Za-z0-9_]+")) {
            throw Out.fail(400, "参数格式错误: dir");
        }
        String ext = "";
        int dot = file.filename.lastIndexOf('.');
        if (dot >= 0 && file.filename.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
            ext = file.filename.substring(dot).toLowerCase();
        }
        String name = State.today().replace("-", "") + "_" + q.st.randomHex(8) + ext;
        Path target = q.st.uploadDir.resolve(dir).resolve(name);
        Files.createDirectories(target.getParent());
        Files.write(target, file.data);
        return Out.ok("上传成功", Out.obj("path", "/files/" + dir + "/" + name));
    }

    private static Object versionInfo(Req q) {
        String app = q.q("app");
        String appType = q.q("appType");
        Map<String, Object> out = new LinkedHashMap<>();
        if (!("android".equals(app) || "ios".equals(app)) || !"school".equals(appType)) {
            out.put("result", "no version record for app=" + app + " appType=" + appType);
            out.put("status_code", 404);
            out.put("version_item_get_response", null);
            return out;
        }
        State.Version v = q.st.d.version;
        Map<String, Object> item = Out.obj("version", v.version, "update", v.update, "title", v.title,
                "desc", v.desc, "url", StubServer.apkPath(v), "md5", State.md5(StubServer.apkBytes(v)),
                "cancel_message", v.cancel_message, "confirm_message", v.confirm_message, "is_check", v.is_check);
        out.put("result", "success");
        out.put("status_code", 200);
        out.put("version_item_get_response", Out.obj("item", item));
        return out;
    }

    // ---------------------------------------------------------------- checks

    /** A member of the JSON body that must be present and non-empty. */
    static String need(Req q, String name) {
        JsonElement e = q.json().get(name);
        String v = e == null || e.isJsonNull() ? null : q.js(name);
        if (v == null || v.trim().isEmpty()) {
            throw Out.fail(400, "缺少参数: " + name);
        }
        return v.trim();
    }

    static String checkPhone(String phone) {
        if (!PHONE.matcher(phone).matches()) {
            throw Out.fail(400, "手机号码格式不正确");
        }
        return phone;
    }

    private static String checkPassword(String password) {
        if (password.length() < 6 || password.length() > 20) {
            throw Out.fail(400, "密码长度应为6-20位");
        }
        return password;
    }

    /** 18-character resident ID number with its check character (GB 11643). */
    static boolean validIdNumber(String n) {
        if (!n.matches("\\d{17}[0-9X]") || State.parse(n.substring(6, 14), "yyyyMMdd") == null) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (n.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == n.charAt(17);
    }
}
