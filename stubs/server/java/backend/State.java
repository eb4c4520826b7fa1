// Stands in for the app's backend (see BackendServer): everything it keeps, in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Users, identities, tokens, logs, queued pushes and uploaded files, seeded from seed.json.
 * Every handler runs while holding this object's lock, so route files need no locking of their
 * own; the public methods take the same lock for callers outside a handler (tests, stand-ins).
 * Route files keep their area's state with {@link #ext(String, Supplier)} (one per server).
 */
public final class State {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String baseUrl;
    /** The whole seed file: route files read their catalogs from it (seed().get("gifts") ...). */
    private final JsonObject seed;
    final File dir;
    private final Map<String, User> users = new LinkedHashMap<>();
    /** "type:uuid" of a third-party or visitor identity -> uid. */
    private final Map<String, String> identities = new LinkedHashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private final Map<String, Deque<Map<String, String>>> pushQueues = new LinkedHashMap<>();
    private final Map<String, Deque<Map<String, String>>> pendingPushes = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Object> ext = new LinkedHashMap<>();
    private long nextUid = 100001;
    private long nextFile = 1;
    /** Tokens older than this are expired (seed "tokenTtlHours", default 30 days). */
    public long tokenTtlMillis;
    private final byte[] imSecret;

    public static final class StoredFile {
        public final String contentType;
        public final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    State(String baseUrl, File seedFile) throws IOException {
        this.baseUrl = baseUrl;
        this.dir = seedFile.getAbsoluteFile().getParentFile();
        String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
        // image and file urls in the seed are written as "{server}/images/x.png"
        this.seed = JsonParser.parseString(text.replace("{server}", baseUrl)).getAsJsonObject();
        this.tokenTtlMillis = Json.num(seed, "tokenTtlHours", 24 * 30) * 3600_000L;
        this.imSecret = Json.str(seed, "imSecret", "im-secret").getBytes(StandardCharsets.UTF_8);
        long now = now();
        for (JsonElement e : Json.array(seed, "users")) {
            User u = Json.GSON.fromJson(e, User.class);
            u.normalize();
            u.seeded = true;
            if (u.token == null || u.token.isEmpty()) {
                u.token = newToken();
            }
            u.tokenTime = now;
            u.createTime = now;
            if (u.lastActive == 0) {
                u.lastActive = now;
            }
            users.put(u.uid, u);
            JsonObject raw = e.getAsJsonObject();
            if (Json.has(raw, "uuid")) {
                identities.put(u.type + ":" + Json.str(raw, "uuid", ""), u.uid);
            }
            try {
                nextUid = Math.max(nextUid, Long.parseLong(u.uid) + 1);
            } catch (NumberFormatException ignored) {
                // non-numeric seed uid
            }
        }
    }

    public long now() {
        return System.currentTimeMillis();
    }

    /** The server's own address, e.g. http://127.0.0.1:8089 (for urls it hands out). */
    public String baseUrl() {
        return baseUrl;
    }

    public JsonObject seed() {
        return seed;
    }

    /** A seed section as an array (empty when absent). */
    public synchronized JsonArray seedArray(String key) {
        return Json.array(seed, key);
    }

    // ---- users ----

    public synchronized User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    /** The live collection: iterate it inside a handler or synchronized (state). */
    public synchronized Collection<User> users() {
        return users.values();
    }

    public synchronized User userByIdentity(int type, String uuid) {
        return user(identities.get(type + ":" + uuid));
    }

    /** The uid an identity is bound to, or null. */
    public synchronized String identityOwner(int type, String uuid) {
        return identities.get(type + ":" + uuid);
    }

    public synchronized void bindIdentity(User user, int type, String uuid) {
        identities.put(type + ":" + uuid, user.uid);
    }

    public synchronized User createUser() {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.createTime = now();
        u.lastActive = u.createTime;
        u.normalize();
        users.put(u.uid, u);
        return u;
    }

    /** Removes the account and its identities (tokens die with it). */
    public synchronized void removeUser(String uid) {
        users.remove(uid);
        identities.values().removeIf(uid::equals);
    }

    // ---- tokens and signs ----

    public synchronized String issueToken(User user) {
        user.token = newToken();
        user.tokenTime = now();
        return user.token;
    }

    /** Makes the user's token expired (for the silent re-login job and its tests). */
    public synchronized void expireToken(String uid) {
        User u = user(uid);
        if (u != null) {
            u.tokenTime = now() - tokenTtlMillis - 1;
        }
    }

    public synchronized boolean tokenValid(User user) {
        return user != null && user.token != null && !user.token.isEmpty()
                && now() - user.tokenTime <= tokenTtlMillis;
    }

    /**
     * The user whose valid token signed one of the paths: sign == md5(path + "?token=" + token),
     * as RetrofitFactory.sign / LoginServerConfig.buildSignUrl compute it. Null otherwise.
     */
    public synchronized User checkSign(String uid, String sign, String... paths) {
        User u = user(uid);
        if (!tokenValid(u) || sign == null) {
            return null;
        }
        for (String p : paths) {
            if (sign.equalsIgnoreCase(md5(p + "?token=" + u.token))) {
                return u;
            }
        }
        return null;
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return hex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    // ---- IM user signature ----

    /** The IM userSig of a uid: base64url("uid:expiry:hmac"), valid 7 days. */
    public synchronized String userSig(String uid) {
        long expiry = now() + 7 * 24 * 3600_000L;
        String payload = uid + ":" + expiry;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                (payload + ":" + hmac(payload)).getBytes(StandardCharsets.UTF_8));
    }

    /** True when sig was issued by {@link #userSig} for this uid and has not expired. */
    public synchronized boolean checkUserSig(String uid, String sig) {
        if (uid == null || sig == null || user(uid) == null) {
            return false;
        }
        try {
            String text = new String(Base64.getUrlDecoder().decode(sig), StandardCharsets.UTF_8);
            int last = text.lastIndexOf(':');
            String payload = text.substring(0, last);
            int first = payload.lastIndexOf(':');
            return payload.substring(0, first).equals(uid)
                    && Long.parseLong(payload.substring(first + 1)) > now()
                    && MessageDigest.isEqual(text.substring(last + 1).getBytes(StandardCharsets.UTF_8),
                    hmac(payload).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String hmac(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(imSecret, "HmacSHA256"));
            return hex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- pushes (Firebase data messages) ----

    /** Sets the device token of a user; pushes queued while it had none move to it. */
    public synchronized void setDeviceToken(User user, String deviceToken) {
        if (deviceToken == null || deviceToken.isEmpty()) {
            return;
        }
        for (User other : users.values()) {
            if (other != user && deviceToken.equals(other.deviceToken)) {
                other.deviceToken = null; // one device, one account
            }
        }
        user.deviceToken = deviceToken;
        Deque<Map<String, String>> pending = pendingPushes.remove(user.uid);
        if (pending != null) {
            queue(deviceToken).addAll(pending);
        }
    }

    /**
     * Queues a data message for the user's device (held until it has a device token): msgType, msg
     * (the body's JSON, URL-encoded), time, fromId, toUid, msgId. Each push carries a random
     * "timMsgRandom", the key the app drops repeated pushes by (a chat message's push carries its IM
     * message's random instead).
     */
    public synchronized void queuePush(String uid, int msgType, JsonElement body, long time, String fromId, String msgId) {
        User u = user(uid);
        if (u == null) {
            return;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("msgType", String.valueOf(msgType));
        try {
            data.put("msg", URLEncoder.encode(body.toString(), StandardCharsets.UTF_8.name()));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        data.put("time", String.valueOf(time));
        data.put("fromId", fromId);
        data.put("toUid", uid);
        data.put("msgId", msgId);
        data.put("timMsgRandom", String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE)));
        if (u.deviceToken == null) {
            pendingPushes.computeIfAbsent(uid, k -> new ArrayDeque<>()).add(data);
        } else {
            queue(u.deviceToken).add(data);
        }
    }

    /** Returns and removes the data messages queued for a device token. */
    public synchronized List<Map<String, String>> drainPushes(String deviceToken) {
        Deque<Map<String, String>> q = pushQueues.remove(deviceToken);
        return q == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(q);
    }

    private Deque<Map<String, String>> queue(String deviceToken) {
        return pushQueues.computeIfAbsent(deviceToken, k -> new ArrayDeque<>());
    }

    // ---- logs ----

    /** Heartbeat / login logs received: {kind, uid, time, log}. */
    public synchronized List<JsonObject> logs() {
        return logs;
    }

    public synchronized void addLog(String kind, String uid, JsonElement log) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("uid", uid);
        o.addProperty("time", now());
        o.add("log", log);
        logs.add(o);
    }

    // ---- uploaded files ----

    /** Stores bytes and returns the url the server serves them at ({server}/files/{id}). */
    public synchronized String storeFile(byte[] data, String contentType, String fileName) {
        String ext = "";
        if (fileName != null && fileName.lastIndexOf('.') > 0) {
            ext = fileName.substring(fileName.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "");
        }
        String id = (nextFile++) + ext;
        files.put(id, new StoredFile(contentType == null ? "application/octet-stream" : contentType, data));
        return baseUrl + "/files/" + id;
    }

    public synchronized StoredFile file(String id) {
        return files.get(id);
    }

    // ---- per-area state ----

    /** Area state of a route file, made on first use: state.ext("gifts", GiftState::new). */
    @SuppressWarnings("unchecked")
    public synchronized <T> T ext(String key, Supplier<T> maker) {
        Object o = ext.get(key);
        if (o == null) {
            o = maker.get();
            ext.put(key, o);
        }
        return (T) o;
    }
}
