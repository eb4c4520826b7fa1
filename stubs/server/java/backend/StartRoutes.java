// Stands in for the app's backend (see BackendServer): the start and push area's endpoints: photo upload, feed save, push config.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * ChallengeApiService endpoints of profile completion and push topics:
 * <ul>
 * <li>POST /v-upload/v1/{uid}/file?uploadType&amp;mid, multipart part "file": d = the stored file's url.</li>
 * <li>POST /v1/user/{uid}/feed/save, body [{url, width, height, uid, type, isVisible}]: the photos
 * join the user's album (PhotoList.Photo); a user without a head image gets the first one as it.
 * d = the saved photos.</li>
 * <li>GET /v1/msgPush/{uid}/config?countryCode: PushConfigModel {areaId, ageRange} from the seed's
 * "pushConfig" (area ids by lowercase country code).</li>
 * </ul>
 */
public final class StartRoutes {
    private StartRoutes() {
    }

    public static void register(BackendServer s) {
        s.route("POST", "/v-upload/v1/{uid}/file", StartRoutes::uploadFile);
        s.route("POST", "/v1/user/{uid}/feed/save", StartRoutes::saveFeed);
        s.route("GET", "/v1/msgPush/{uid}/config", StartRoutes::pushConfig);
    }

    private static Object uploadFile(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        for (Req.Part part : req.parts()) {
            if ("file".equals(part.name) && part.data != null && part.data.length > 0) {
                String type = part.contentType != null && !part.contentType.startsWith("application/octet")
                        ? part.contentType : CoreRoutes.contentType(part.filename == null ? "" : part.filename);
                return Reply.ok(req.state.storeFile(part.data, type, part.filename));
            }
        }
        return Reply.badParam("file missing");
    }

    private static Object saveFeed(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        JsonElement body = req.json();
        if (body == null || !body.isJsonArray() || body.getAsJsonArray().size() == 0) {
            return Reply.badParam("photos missing");
        }
        User u = req.user;
        JsonArray saved = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String url = Json.str(item, "url", "");
            if (url.isEmpty()) {
                return Reply.badParam("url missing");
            }
            int id = 1;
            for (JsonObject p : u.photos) {
                id = Math.max(id, Json.integer(p, "id", 0) + 1);
            }
            JsonObject photo = Reply.obj("id", id, "url", url, "type", Json.integer(item, "type", 0),
                    "createTime", req.state.now(), "isVisible", Json.integer(item, "isVisible", 1), "status", 1);
            u.photos.add(photo);
            if (u.heads.isEmpty()) {
                u.headImg = url;
                u.heads.add(Reply.obj("index", 0, "headImg", url, "status", 1));
            }
            saved.add(photo.deepCopy());
        }
        return Reply.ok(saved);
    }

    private static Object pushConfig(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        JsonObject config = Json.object(req.state.seed(), "pushConfig");
        String country = req.query("countryCode", "").toLowerCase(Locale.ENGLISH);
        JsonObject areas = Json.object(config, "areas");
        String areaId = Json.str(areas, country, Json.str(config, "defaultAreaId", "0"));
        return Reply.ok(Reply.obj("areaId", areaId, "ageRange", Json.array(config, "ageRange").deepCopy()));
    }
}
