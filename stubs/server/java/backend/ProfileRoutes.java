// Stands in for the app's backend (see BackendServer): album photos (feed), interest tags, head images.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The profile endpoints of ChallengeApiService besides base info, profile and update (CoreRoutes)
 * and upload and feed save (StartRoutes):
 * <ul>
 * <li>POST /v1/user/{uid}/feed/{targetUid}/list {page, pageSize}: PhotoList, newest first; others
 * see only visible photos.</li>
 * <li>POST /v1/user/{uid}/feed/delete [{id}], /feed/visible [{id, isVisible}]: true.</li>
 * <li>POST /v2/user/{uid}/appeal/headimg {id}: a rejected photo goes to "appealing" (status 4).</li>
 * <li>GET /v1/user/{uid}/interest/tags: the seed's "interestTags" categories, the user's saved
 * tags (profile categoryTags) marked selected, own tags added in front.</li>
 * <li>GET /v1/user/feed/local/head/img: the urls of the user's visible photos, to pick the avatar from.</li>
 * </ul>
 * A photo deleted or hidden leaves the head images. Code {@link #LAST_PUBLIC_PHOTO}: the last
 * visible photo can be neither deleted nor hidden.
 */
public final class ProfileRoutes {
    public static final int LAST_PUBLIC_PHOTO = 6000;
    static final int STATUS_PASS = 1, STATUS_REJECTED = 2, STATUS_APPEALING = 4;

    private ProfileRoutes() {
    }

    public static void register(BackendServer s) {
        s.route("POST", "/v1/user/{uid}/feed/{targetUid}/list", ProfileRoutes::feedList);
        s.route("POST", "/v1/user/{uid}/feed/delete", ProfileRoutes::feedDelete);
        s.route("POST", "/v1/user/{uid}/feed/visible", ProfileRoutes::feedVisible);
        s.route("POST", "/v2/user/{uid}/appeal/headimg", ProfileRoutes::appealHeadImage);
        s.route("GET", "/v1/user/{uid}/interest/tags", ProfileRoutes::interestTags);
        s.route("GET", "/v1/user/feed/local/head/img", ProfileRoutes::headImages);
    }

    // ---- album ----

    private static Object feedList(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User target = req.state.user(req.param("targetUid"));
        if (target == null) {
            return Reply.badParam("no such user");
        }
        JsonObject b = req.jsonObject();
        int page = Math.max(1, Json.integer(b, "page", 1));
        int pageSize = Math.max(1, Json.integer(b, "pageSize", 10));
        boolean own = target == req.user;
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject p : newestFirst(target)) {
            if (own || visible(p)) {
                shown.add(p);
            }
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * pageSize; i < shown.size() && i < page * pageSize; i++) {
            list.add(shown.get(i).deepCopy());
        }
        int totalPage = (shown.size() + pageSize - 1) / pageSize;
        return Reply.ok(Reply.obj("currPage", page, "pageSize", pageSize, "totalCount", shown.size(),
                "totalPage", totalPage, "list", list));
    }

    private static Object feedDelete(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User u = req.user;
        List<JsonObject> chosen = chosen(req, u);
        if (chosen == null) {
            return Reply.badParam("no such photo");
        }
        if (hidesLastVisible(u, chosen)) {
            return Reply.fail(LAST_PUBLIC_PHOTO, "the last public photo stays");
        }
        u.photos.removeAll(chosen);
        dropFromHeads(u, chosen);
        return Reply.ok(true);
    }

    private static Object feedVisible(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User u = req.user;
        List<JsonObject> chosen = chosen(req, u);
        if (chosen == null) {
            return Reply.badParam("no such photo");
        }
        List<JsonObject> hidden = new ArrayList<>();
        JsonArray items = req.json().getAsJsonArray();
        for (int i = 0; i < chosen.size(); i++) {
            if (Json.integer(items.get(i).getAsJsonObject(), "isVisible", 1) != 1) {
                hidden.add(chosen.get(i));
            }
        }
        if (hidesLastVisible(u, hidden)) {
            return Reply.fail(LAST_PUBLIC_PHOTO, "the last public photo stays");
        }
        for (JsonObject p : chosen) {
            p.addProperty("isVisible", hidden.contains(p) ? 0 : 1);
        }
        dropFromHeads(u, hidden);
        return Reply.ok(true);
    }

    private static Object appealHeadImage(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        JsonObject photo = photo(req.user, Json.num(req.jsonObject(), "id", -1));
        if (photo == null || Json.integer(photo, "status", 0) != STATUS_REJECTED) {
            return Reply.badParam("no rejected photo with this id");
        }
        photo.addProperty("status", STATUS_APPEALING);
        return Reply.ok("appealing");
    }

    /** The photos of u named by the body's [{id}] items, in order; null when one is unknown. */
    private static List<JsonObject> chosen(Req req, User u) {
        JsonElement body = req.json();
        if (!body.isJsonArray() || body.getAsJsonArray().size() == 0) {
            return null;
        }
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject p = e.isJsonObject() ? photo(u, Json.num(e.getAsJsonObject(), "id", -1)) : null;
            if (p == null) {
                return null;
            }
            chosen.add(p);
        }
        return chosen;
    }

    /** True when the user has visible photos and all of them are among these. */
    private static boolean hidesLastVisible(User u, List<JsonObject> leaving) {
        int left = 0;
        int before = 0;
        for (JsonObject p : u.photos) {
            if (visible(p)) {
                before++;
                if (!leaving.contains(p)) {
                    left++;
                }
            }
        }
        return before > 0 && left == 0;
    }

    private static JsonObject photo(User u, long id) {
        for (JsonObject p : u.photos) {
            if (Json.num(p, "id", -2) == id) {
                return p;
            }
        }
        return null;
    }

    private static boolean visible(JsonObject photo) {
        return Json.integer(photo, "isVisible", 1) == 1;
    }

    private static List<JsonObject> newestFirst(User u) {
        List<JsonObject> sorted = new ArrayList<>(u.photos);
        sorted.sort(Comparator.comparingLong((JsonObject p) -> Json.num(p, "createTime", 0))
                .thenComparingLong(p -> Json.num(p, "id", 0)).reversed());
        return sorted;
    }

    /**
     * A photo deleted or hidden leaves the head images (User.heads, the first is firstImg); when
     * none is left, the newest visible photo that passed review becomes the head image.
     */
    static void dropFromHeads(User u, List<JsonObject> gone) {
        for (JsonObject p : gone) {
            String url = Json.str(p, "url", "");
            u.heads.removeIf(h -> url.equals(Json.str(h, "headImg", null)));
            if (url.equals(u.headImg)) {
                u.headImg = "";
            }
        }
        if (u.heads.isEmpty()) {
            for (JsonObject p : newestFirst(u)) {
                if (visible(p) && Json.integer(p, "status", STATUS_PASS) != STATUS_REJECTED && !gone.contains(p)) {
                    u.heads.add(Reply.obj("index", 0, "headImg", Json.str(p, "url", ""), "status", STATUS_PASS));
                    break;
                }
            }
        }
        if (u.headImg.isEmpty() && !u.heads.isEmpty()) {
            u.headImg = Json.str(u.heads.get(0), "headImg", "");
        }
        for (int i = 0; i < u.heads.size(); i++) {
            u.heads.get(i).addProperty("index", i);
        }
    }

    // ---- interest tags, head images ----

    private static Object interestTags(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        JsonArray saved = Json.array(req.user.profile, "categoryTags");
        JsonArray out = new JsonArray();
        for (JsonElement e : req.state.seedArray("interestTags")) {
            JsonObject category = e.getAsJsonObject().deepCopy();
            int id = Json.integer(category, "id", 0);
            Set<String> mine = new LinkedHashSet<>();
            for (JsonElement s : saved) {
                if (s.isJsonObject() && Json.integer(s.getAsJsonObject(), "id", -1) == id) {
                    for (JsonElement t : Json.array(s.getAsJsonObject(), "tags")) {
                        if (t.isJsonObject()) {
                            mine.add(Json.str(t.getAsJsonObject(), "tag", ""));
                        }
                    }
                }
            }
            JsonArray tags = new JsonArray();
            Set<String> known = new LinkedHashSet<>();
            for (JsonElement t : Json.array(category, "tags")) {
                known.add(Json.str(t.getAsJsonObject(), "tag", ""));
            }
            for (String own : mine) {
                if (!known.contains(own)) {
                    tags.add(Reply.obj("id", 0, "tag", own, "selected", true));
                }
            }
            for (JsonElement t : Json.array(category, "tags")) {
                JsonObject tag = t.getAsJsonObject();
                tag.addProperty("selected", mine.contains(Json.str(tag, "tag", "")));
                tags.add(tag);
            }
            category.add("tags", tags);
            out.add(category);
        }
        return Reply.ok(out);
    }

    private static Object headImages(Req req) {
        JsonArray urls = new JsonArray();
        for (JsonObject p : newestFirst(req.user)) {
            if (visible(p) && Json.integer(p, "status", STATUS_PASS) != STATUS_REJECTED) {
                urls.add(Json.str(p, "url", ""));
            }
        }
        return Reply.ok(urls);
    }
}
