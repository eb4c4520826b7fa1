// Stands in for the app's backend (see BackendServer): the settings area's endpoints: delete account, feedback, report, update info.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings, pause and hide-me are CoreRoutes' GET/POST /v1/user/{uid}/settings (User.settings;
 * MatchRoutes leaves users with settings.hideMe or settings.pauseAccount != 0 off others' cards).
 * Here:
 * <ul>
 * <li>DELETE /v1/user/{uid}?description&amp;mobileBrand&amp;...: the account is removed; the
 * query (the reason and device details) is kept as a log of kind "deleteAccount". d = true.</li>
 * <li>POST /v1/nau/user/feedback (unsigned), body {email, description, feedbackImage: "[urls]", ...}:
 * kept in {@link #feedback}. d = true; no email or no text: 302.</li>
 * <li>POST /v1/user/{uid}/report/{reportUid}, body {type, source, detail}: kept in
 * {@link #reports}. d = the report's id.</li>
 * <li>GET /common/app/update?packageName&amp;versionCode (UpdateApi, host root): UpdateInfo
 * {code, message, data: {versionCode, versionName, description}}, the newest of the seed's
 * "appVersions" for that package; data null when none is known.</li>
 * </ul>
 */
public final class SettingsRoutes {
    private SettingsRoutes() {
    }

    public static void register(BackendServer s) {
        s.route("DELETE", "/v1/user/{uid}", SettingsRoutes::deleteUser);
        s.route("POST", "/v1/nau/user/feedback", BackendServer.Auth.NONE, SettingsRoutes::feedback);
        s.route("POST", "/v1/user/{uid}/report/{reportUid}", SettingsRoutes::report);
        s.rootRoute("GET", "/common/app/update", SettingsRoutes::updateInfo);
    }

    /** Feedback received, oldest first: the request body plus "images" (the urls as an array) and "time". */
    public static List<JsonObject> feedback(State state) {
        return state.ext("feedback", ArrayList::new);
    }

    /** Reports received, oldest first: {id, uid, reportUid, type, source, detail, time}. */
    public static List<JsonObject> reports(State state) {
        return state.ext("reports", ArrayList::new);
    }

    private static Object deleteUser(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        JsonObject reason = new JsonObject();
        for (Map.Entry<String, String> e : req.query.entrySet()) {
            reason.addProperty(e.getKey(), e.getValue());
        }
        req.state.addLog("deleteAccount", req.user.uid, reason);
        req.state.removeUser(req.user.uid);
        return Reply.ok(true);
    }

    private static Object feedback(Req req) {
        JsonObject b = req.jsonObject();
        String email = Json.str(b, "email", "").trim();
        String description = Json.str(b, "description", "").trim();
        if (email.isEmpty() || description.isEmpty()) {
            return Reply.badParam("email and description are required");
        }
        JsonObject item = b.deepCopy();
        JsonArray images = new JsonArray();
        String raw = Json.str(b, "feedbackImage", "");
        if (!raw.isEmpty()) {
            try {
                JsonElement parsed = JsonParser.parseString(raw);
                if (parsed.isJsonArray()) {
                    images = parsed.getAsJsonArray();
                }
            } catch (RuntimeException e) {
                return Reply.badParam("feedbackImage is not a json array");
            }
        }
        item.add("images", images);
        item.addProperty("time", req.state.now());
        feedback(req.state).add(item);
        return Reply.ok(true);
    }

    private static Object report(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        String reportUid = req.param("reportUid");
        if (req.state.user(reportUid) == null || reportUid.equals(req.user.uid)) {
            return Reply.badParam("no such user");
        }
        JsonObject b = req.jsonObject();
        List<JsonObject> reports = reports(req.state);
        String id = String.valueOf(reports.size() + 1);
        reports.add(Reply.obj("id", id, "uid", req.user.uid, "reportUid", reportUid,
                "type", Json.integer(b, "type", 0), "source", Json.integer(b, "source", 0),
                "detail", Json.str(b, "detail", null), "time", req.state.now()));
        return Reply.ok(id);
    }

    private static Object updateInfo(Req req) {
        String packageName = req.query("packageName", "");
        JsonObject newest = null;
        for (JsonElement e : req.state.seedArray("appVersions")) {
            JsonObject v = e.getAsJsonObject();
            if (packageName.equals(Json.str(v, "packageName", ""))
                    && (newest == null || Json.integer(v, "versionCode", 0) > Json.integer(newest, "versionCode", 0))) {
                newest = v;
            }
        }
        JsonObject data = null;
        if (newest != null) {
            data = Reply.obj("versionCode", Json.integer(newest, "versionCode", 0),
                    "versionName", Json.str(newest, "versionName", ""),
                    "description", Json.str(newest, "description", ""));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", Reply.OK);
        answer.addProperty("message", "success");
        answer.add("data", data);
        return Reply.json(answer);
    }
}
