// Stands in for the app's backend (see BackendServer): one account and its profile.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * An account. Public fields are read from seed.json (users[]) by Gson; route files may read and
 * change them (under the state lock, which every handler holds). The *Info() methods give the
 * JSON shapes of the app's model classes.
 */
public final class User {
    public String uid;
    /** Current session token; null after logout. */
    public String token;
    public long tokenTime;
    /** Login type of the last login: 1 Facebook, 2 Google, 3 visitor. */
    public int type = 3;
    public String userName = "";
    public String email = "";
    /** 0 unknown, 1 male, 2 female. */
    public int gender;
    /** Epoch millis; Long.MIN_VALUE when unknown (as the app's UserBaseInfo). */
    public long birthTime = Long.MIN_VALUE;
    public int age;
    public String description = "";
    public String location = "";
    public String hometown = "";
    public String headImg = "";
    /** Head images, UserBaseInfo.heads: {index, headImg, status}. */
    public List<JsonObject> heads = new ArrayList<>();
    /** Album, PhotoList.Photo: {id, url, type, createTime, isVisible, status}. */
    public List<JsonObject> photos = new ArrayList<>();
    /** UserProfileInfo fields besides uid/description/hometown: educations, works, likes, categoryTags ... */
    public JsonObject profile = new JsonObject();
    public Settings settings = new Settings();
    /** VIP: 0 normal (no purchase can be verified here). */
    public int subType = 0;
    public long coins;
    public String lang = "en";
    public String countryCode = "";
    public double longitude;
    public double latitude;
    /** Firebase device token (refreshChatToken / login "token"). */
    public String deviceToken;
    public long createTime;
    public long lastActive;
    /** Seeded users stand for other people using the app. */
    public boolean seeded;
    /** Free slots for route files: area state kept per user (e.g. "likes" -> Set). */
    public transient Map<String, Object> ext = new LinkedHashMap<>();

    /** UserSettingRespond.UserSettingConfig (-1 = the app's default). */
    public static final class Settings {
        public int settingFlag;
        public boolean hideMe;
        public int showMeGender;
        public int maxDistance = -1;
        public int minAge = -1;
        public int maxAge = -1;
        public int autoLoading;
        public int pauseAccount;
    }

    /** Age from birthTime when known, else the stored age. */
    public int age() {
        if (birthTime == Long.MIN_VALUE) {
            return age;
        }
        Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        birth.setTimeInMillis(birthTime);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            years--;
        }
        return Math.max(0, years);
    }

    /** First head image, else headImg. */
    public String firstImg() {
        if (heads != null && !heads.isEmpty()) {
            return Json.str(heads.get(0), "headImg", headImg);
        }
        return headImg;
    }

    public boolean online(long now) {
        return now - lastActive < 5 * 60 * 1000L;
    }

    /** challenge.user.UserBaseInfo. */
    public JsonObject baseInfo() {
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("userName", userName);
        o.addProperty("gender", gender);
        o.addProperty("description", description);
        o.addProperty("birthTime", birthTime);
        o.addProperty("location", location);
        o.addProperty("hometown", hometown);
        o.addProperty("subType", subType);
        o.addProperty("age", age());
        o.addProperty("headImg", headImg);
        o.addProperty("firstImg", firstImg());
        JsonArray h = new JsonArray();
        if (heads != null) {
            for (JsonObject head : heads) {
                h.add(head.deepCopy());
            }
        }
        o.add("heads", h);
        return o;
    }

    /** login.server.LoginResultModel. */
    public JsonObject loginResult(boolean newUser) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("token", token);
        o.addProperty("headImg", headImg);
        o.addProperty("userName", userName);
        o.addProperty("gender", gender);
        o.addProperty("birthTime", birthTime);
        o.addProperty("age", age());
        o.addProperty("firstImg", firstImg());
        o.addProperty("ifNewUser", newUser);
        o.addProperty("type", type);
        o.addProperty("fromType", 0);
        return o;
    }

    /** challenge.user.UserProfileInfo. */
    public JsonObject profileInfo() {
        JsonObject o = profile == null ? new JsonObject() : profile.deepCopy();
        o.addProperty("uid", uid);
        o.addProperty("description", description);
        o.addProperty("hometown", hometown);
        return o;
    }

    /** server.model.UserSettingRespond. */
    public JsonObject settingsInfo() {
        JsonObject config = Json.GSON.toJsonTree(settings).getAsJsonObject();
        config.remove("settingFlag");
        JsonObject o = new JsonObject();
        o.addProperty("hideMe", settings.hideMe);
        o.addProperty("settingFlag", settings.settingFlag);
        o.add("userSetting", config);
        return o;
    }

    /** Head list from headImg when the seed gives none. */
    void normalize() {
        if (heads == null) {
            heads = new ArrayList<>();
        }
        if (photos == null) {
            photos = new ArrayList<>();
        }
        if (profile == null) {
            profile = new JsonObject();
        }
        if (settings == null) {
            settings = new Settings();
        }
        if (ext == null) {
            ext = new LinkedHashMap<>();
        }
        if (heads.isEmpty() && headImg != null && !headImg.isEmpty()) {
            heads.add(Reply.obj("index", 0, "headImg", headImg, "status", 1));
        }
    }
}
