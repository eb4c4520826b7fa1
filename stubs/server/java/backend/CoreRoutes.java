// Stands in for the app's backend (see BackendServer): accounts, user info, settings, IM sig, push token, logs, country.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Endpoints of LoginApi, the user / settings / getSig / refresh-token part of
 * ChallengeApiService, LogApi, CountryApi, plus what the stand-ins call: GET /push/fetch (the
 * Firebase stand-in's queue) and the images and uploaded files the server hands out.
 */
final class CoreRoutes {
    private CoreRoutes() {
    }

    static void register(BackendServer s) {
        // LoginApi
        s.route("POST", "/v3/user/login", BackendServer.Auth.NONE, CoreRoutes::login);
        s.route("POST", "/v1/user/login/log", BackendServer.Auth.NONE, CoreRoutes::loginLog);
        s.route("GET", "/v1/user/{uid}/bind/{fuuid}", CoreRoutes::bind);
        s.route("GET", "/v1/user/{uid}/token/expire", CoreRoutes::tokenExpire);
        s.route("GET", "/v1/user/{uid}/logout", CoreRoutes::logout);
        // ChallengeApiService: user info and settings
        s.route("GET", "/v1/user/{uid}/base/{targetUid}", CoreRoutes::baseInfo);
        s.route("GET", "/v1/user/{uid}/profile/{targetUid}", CoreRoutes::profile);
        s.route("POST", "/v1/user/{uid}", CoreRoutes::updateUser);
        s.route("GET", "/v1/user/{uid}/settings", CoreRoutes::settings);
        s.route("POST", "/v1/user/{uid}/settings", CoreRoutes::updateSettings);
        s.route("GET", "/v1/user/{uid}/getSig", CoreRoutes::userSig);
        s.route("POST", "/v1/chatmsg/{uid}/refresh/token", CoreRoutes::refreshToken);
        // LogApi, CountryApi (own hosts: root paths)
        s.rootRoute("POST", "/heartbeat/log", CoreRoutes::heartbeat);
        s.rootRoute("GET", "/common/country/getCountryCode", CoreRoutes::country);
        // for the stand-ins and the urls handed out
        s.rootRoute("GET", "/push/fetch", CoreRoutes::fetchPushes);
        s.rootRoute("GET", "/images/{name}", CoreRoutes::image);
        s.rootRoute("GET", "/files/{id}", CoreRoutes::file);
    }

    /** The path's uid must be the signing user's. */
    static boolean self(Req req, String param) {
        return req.user.uid.equals(req.param(param));
    }

    // ---- login ----

    private static Object login(Req req) {
        State st = req.state;
        JsonObject b = req.jsonObject();
        int type = Json.integer(b, "type", 0);
        String uuid = Json.str(b, "uuid", req.query("uuid"));
        if (uuid == null || uuid.isEmpty()) {
            return Reply.badParam("uuid missing");
        }
        if (type == 3) {
            // VisitorLogin: uuid = md5("app_3_" + appFlag + "_" + device id), device id sent as visitorSign
            String visitorSign = Json.str(b, "visitorSign", "");
            String expected = State.md5("app_3_" + Json.integer(b, "appFlag", -1) + "_" + visitorSign);
            if (visitorSign.isEmpty() || !expected.equals(uuid)) {
                return Reply.badParam("visitor sign mismatch");
            }
        } else if (type == 1 || type == 2) {
            if (Json.str(b, "accessToken", "").isEmpty()) {
                return Reply.badParam("accessToken missing");
            }
        } else {
            return Reply.badParam("unknown login type " + type);
        }
        User u = st.userByIdentity(type, uuid);
        boolean created = u == null;
        if (created) {
            u = st.createUser();
            st.bindIdentity(u, type, uuid);
            u.userName = Json.str(b, "userName", "");
            u.email = Json.str(b, "email", "");
            int gender = Json.integer(b, "gender", 0);
            u.gender = gender == 1 || gender == 2 ? gender : 0;
            u.headImg = Json.str(b, "headImg", "");
            u.birthTime = birthTime(b.get("birthTime"));
            u.location = Json.str(b, "location", "");
            u.hometown = Json.str(b, "hometown", "");
            u.normalize();
        }
        u.type = type;
        u.lang = Json.str(b, "lang", u.lang);
        if (Json.has(b, "longitude") && Json.has(b, "latitude")) {
            u.longitude = Json.num(b, "longitude", 0);
            u.latitude = Json.num(b, "latitude", 0);
        }
        st.setDeviceToken(u, Json.str(b, "token", null));
        st.issueToken(u);
        u.lastActive = st.now();
        return Reply.ok(u.loginResult(created));
    }

    /** "yyyy-MM-dd" (or Facebook's "MM/dd/yyyy") or epoch millis; Long.MIN_VALUE when absent. */
    static long birthTime(JsonElement e) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return Long.MIN_VALUE;
        }
        String s = e.getAsString().trim();
        if (s.isEmpty()) {
            return Long.MIN_VALUE;
        }
        for (String pattern : new String[]{"yyyy-MM-dd", "MM/dd/yyyy"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(s).getTime();
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            return Long.MIN_VALUE;
        }
    }

    private static Object loginLog(Req req) {
        JsonObject b = req.jsonObject();
        req.state.addLog("login", Json.str(b, "uid", null), b);
        return Reply.ok(true);
    }

    private static Object bind(Req req) {
        if (!self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        int type = req.queryInt("t_type", 0);
        String fuuid = req.param("fuuid");
        String owner = req.state.identityOwner(type, fuuid);
        if (owner != null && !owner.equals(req.user.uid)) {
            return Reply.fail(Reply.BAD_PARAM, "account already bound to another user");
        }
        req.state.bindIdentity(req.user, type, fuuid);
        req.user.type = type;
        return Reply.ok(true);
    }

    /** Reached only with a valid token (else 301 from the sign check): not expired. */
    private static Object tokenExpire(Req req) {
        if (!self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        return Reply.ok(false);
    }

    private static Object logout(Req req) {
        if (!self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        req.user.token = null;
        req.user.deviceToken = null;
        return Reply.ok(true);
    }

    // ---- user info ----

    private static Object baseInfo(Req req) {
        User target = req.state.user(req.param("targetUid"));
        if (target == null) {
            return Reply.badParam("no such user");
        }
        return Reply.ok(target.baseInfo());
    }

    private static Object profile(Req req) {
        User target = req.state.user(req.param("targetUid"));
        if (target == null) {
            return Reply.badParam("no such user");
        }
        return Reply.ok(target.profileInfo());
    }

    /** UserService.updateUserInfo: only the changed fields are sent. Answers UserInfoResponse. */
    private static Object updateUser(Req req) {
        if (!self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User u = req.user;
        JsonObject b = req.jsonObject();
        if (Json.has(b, "userName")) {
            u.userName = Json.str(b, "userName", u.userName);
        }
        if (Json.has(b, "gender")) {
            int gender = Json.integer(b, "gender", u.gender);
            if (gender == 1 || gender == 2) {
                u.gender = gender;
            }
        }
        if (Json.has(b, "birthTime")) {
            u.birthTime = birthTime(b.get("birthTime"));
        }
        if (Json.has(b, "age")) {
            u.age = Json.integer(b, "age", u.age);
        }
        for (String key : Arrays.asList("description", "location", "hometown")) {
            if (Json.has(b, key)) {
                String v = Json.str(b, key, "");
                if (key.equals("description")) {
                    u.description = v;
                } else if (key.equals("location")) {
                    u.location = v;
                } else {
                    u.hometown = v;
                }
            }
        }
        if (Json.has(b, "headImg")) {
            u.headImg = Json.str(b, "headImg", u.headImg);
            if (u.heads.isEmpty()) {
                u.heads.add(Reply.obj("index", 0, "headImg", u.headImg, "status", 1));
            } else {
                u.heads.get(0).addProperty("headImg", u.headImg);
            }
        }
        // profile lists: request key -> UserProfileInfo key
        String[][] lists = {{"education", "educations"}, {"work", "works"}, {"categoryTags", "categoryTags"},
                {"likes", "likes"}, {"likeTagStatus", "likeTagStatus"}};
        for (String[] k : lists) {
            if (b.has(k[0])) {
                u.profile.add(k[1], b.get(k[0]).deepCopy());
            }
        }
        return Reply.ok(Reply.obj("userName", u.userName, "headImg", u.headImg));
    }

    // ---- settings ----

    private static Object settings(Req req) {
        if (!self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        return Reply.ok(req.user.settingsInfo());
    }

    private static Object updateSettings(Req req) {
        if (!self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User.Settings s = req.user.settings;
        JsonObject b = req.jsonObject();
        s.hideMe = Json.has(b, "hideMe") ? Json.bool(b, "hideMe", s.hideMe) : s.hideMe;
        s.showMeGender = Json.integer(b, "showMeGender", s.showMeGender);
        s.maxDistance = Json.integer(b, "maxDistance", s.maxDistance);
        s.minAge = Json.integer(b, "minAge", s.minAge);
        s.maxAge = Json.integer(b, "maxAge", s.maxAge);
        s.autoLoading = Json.integer(b, "autoLoading", s.autoLoading);
        s.pauseAccount = Json.integer(b, "pauseAccount", s.pauseAccount);
        s.settingFlag = Json.integer(b, "settingFlag", 1);
        return Reply.ok(true);
    }

    // ---- IM signature, push token ----

    private static Object userSig(Req req) {
        if (!self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        return Reply.ok(req.state.userSig(req.user.uid));
    }

    private static Object refreshToken(Req req) {
        if (!self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        String token = Json.str(req.jsonObject(), "token", "");
        if (token.isEmpty()) {
            return Reply.badParam("token missing");
        }
        req.state.setDeviceToken(req.user, token);
        return Reply.ok(token);
    }

    /** GET /push/fetch?token=T: the data messages queued for device token T, removed from the queue. */
    private static Object fetchPushes(Req req) {
        String token = req.query("token", "");
        if (token.isEmpty()) {
            return Reply.status(400, Reply.obj("m", "token missing"));
        }
        return Reply.json(req.state.drainPushes(token));
    }

    // ---- LogApi: {"log": "<LogInfoModel JSON>"}, header sign = md5("?token=" + log) ----

    private static Object heartbeat(Req req) {
        String log = Json.str(req.jsonObject(), "log", null);
        String sign = req.header("sign");
        if (log == null || sign == null || !sign.equalsIgnoreCase(State.md5("?token=" + log))) {
            return Reply.of(401, false, "sign error");
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(log);
        } catch (RuntimeException e) {
            return Reply.of(Reply.BAD_PARAM, false, "log is not json");
        }
        String uid = parsed.isJsonObject() ? Json.str(Json.object(parsed.getAsJsonObject(), "clientInfo"), "uid", null) : null;
        req.state.addLog("heartbeat", uid, parsed);
        return Reply.of(Reply.OK, true, "success");
    }

    // ---- CountryApi: ?ver&code (the device locale's country) ----

    private static Object country(Req req) {
        String code = req.query("code", "").toUpperCase(Locale.US);
        if (!Arrays.asList(Locale.getISOCountries()).contains(code)) {
            code = Json.str(req.state.seed(), "defaultCountry", "US");
        }
        return Reply.ok(code);
    }

    // ---- served files ----

    private static Object image(Req req) throws Exception {
        return fileIn(req, "images", "no such image");
    }

    /** The file {name} of the folder dir beside the seed file; missing, or a name starting with ".", is a 404. */
    static Object fileIn(Req req, String dir, String missing) throws Exception {
        String name = req.param("name");
        File f = new File(new File(req.state.dir, dir), name);
        if (name.startsWith(".") || !f.isFile()) {
            return Reply.status(404, Reply.obj("m", missing));
        }
        return Reply.bytes(contentType(name), Files.readAllBytes(f.toPath()));
    }

    private static Object file(Req req) {
        State.StoredFile f = req.state.file(req.param("id"));
        if (f == null) {
            return Reply.status(404, Reply.obj("m", "no such file"));
        }
        return Reply.bytes(f.contentType, f.data);
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".webp")) {
            return "image/webp";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }
}
