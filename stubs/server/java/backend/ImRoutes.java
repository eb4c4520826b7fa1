// Stands in for the Tencent IM server side (see BackendServer): the /im endpoints the IM SDK stand-in (com.tencent.imsdk) calls.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * C2C messages, conversations and unread counts. Root paths, each request signed by headers
 * {@code uid} + {@code userSig} (as issued by GET /social/v1/user/{uid}/getSig) or {@code uid} +
 * {@code token} (the user's app token, for a test acting as another user); a wrong one gets code
 * {@link #USERSIG_INVALID}. Answers are {c, d, m}.
 * <ul>
 * <li>POST /im/login: checks the userSig. The app logs in once at each start, so its next request
 * for page 0 of the cards begins a new stack ({@link MatchRoutes}, recommend).</li>
 * <li>POST /im/upload?name=f.jpg, body the file's bytes: d = {uuid, url, size, width, height}.</li>
 * <li>POST /im/send {to, msgId?, rand?, elems: [{type:"Text", text} | {type:"Image", uuid} |
 * {type:"Sound", uuid, duration} | {type:"Custom", data: base64}]}: d = the stored message.</li>
 * <li>GET /im/sync: d = {messages: not yet fetched messages to me (now fetched), conversations:
 * [{peer, unread, last}]}.</li>
 * <li>GET /im/history?peer=P&count=N&before=SEQ (0 = newest): d = messages with P, newest first.</li>
 * <li>POST /im/read {peer, seq (0 = all)}: d = {peer, unread}.</li>
 * <li>POST /im/remove {msgId}: deletes my copy.</li>
 * <li>POST /im/conversation/delete {peer}: drops the conversation from my list until a newer message.</li>
 * <li>POST /im/profile {Tag_Profile_IM_*: value}: my IM profile.</li>
 * <li>GET /im/friends: d = [{identifier, addTime (s), addSource, customInfo {key: text}, groupNames,
 * profile {nickName, gender, faceUrl, birthday, level}}]; other routes fill the list with
 * {@link #putFriend}, {@link #setFriendCustom}, {@link #removeFriend} (as an app server imports
 * friends into the IM service).</li>
 * </ul>
 * A message: {msgId, seq, rand, time (s), from, to, isRead, elems}; an image element carries
 * images [{type: Original | Thumb, url, uuid, width, height}], a sound url and duration.
 */
public final class ImRoutes {
    /** userSig or token not accepted. */
    public static final int USERSIG_INVALID = 70001;

    private ImRoutes() {
    }

    static final class Msg {
        String msgId;
        long seq;
        long rand;
        long time;
        String from;
        String to;
        JsonArray elems;
        boolean fetched;
        final Set<String> deletedFor = new HashSet<>();
    }

    static final class Friend {
        long addTime;
        String addSource;
        final Map<String, String> customInfo = new LinkedHashMap<>();
        final List<String> groupNames = new ArrayList<>();
    }

    static final class Upload {
        String url;
        long size;
        int width;
        int height;
    }

    /** The IM part of the server state. */
    static final class Im {
        long nextSeq = 1;
        final List<Msg> messages = new ArrayList<>();
        final Set<String> msgIds = new HashSet<>();
        final Set<Long> rands = new HashSet<>();
        /** "owner|peer" -> seq up to which owner has read peer's messages. */
        final Map<String, Long> readSeq = new LinkedHashMap<>();
        final Map<String, Upload> uploads = new LinkedHashMap<>();
        final Map<String, JsonObject> profiles = new LinkedHashMap<>();
        /** "owner|peer" -> seq up to which owner deleted the conversation. */
        final Map<String, Long> hiddenSeq = new LinkedHashMap<>();
        /** owner -> friend uid -> entry. */
        final Map<String, Map<String, Friend>> friends = new LinkedHashMap<>();
    }

    public static void register(BackendServer s) {
        s.rootRoute("POST", "/im/login", ImRoutes::login);
        s.rootRoute("POST", "/im/upload", ImRoutes::upload);
        s.rootRoute("POST", "/im/send", ImRoutes::send);
        s.rootRoute("GET", "/im/sync", ImRoutes::sync);
        s.rootRoute("GET", "/im/history", ImRoutes::history);
        s.rootRoute("POST", "/im/read", ImRoutes::read);
        s.rootRoute("POST", "/im/remove", ImRoutes::remove);
        s.rootRoute("POST", "/im/profile", ImRoutes::profile);
        s.rootRoute("POST", "/im/conversation/delete", ImRoutes::deleteConversation);
        s.rootRoute("GET", "/im/friends", ImRoutes::friends);
    }

    static Im im(State st) {
        return st.ext("im", Im::new);
    }

    /** The signing user, or null. */
    private static User caller(Req req) {
        String uid = req.header("uid");
        String sig = req.header("userSig");
        String token = req.header("token");
        User u = req.state.user(uid);
        if (u == null) {
            return null;
        }
        if (sig != null && req.state.checkUserSig(uid, sig)) {
            return u;
        }
        if (token != null && token.equals(u.token) && req.state.tokenValid(u)) {
            return u;
        }
        return null;
    }

    private static Reply denied() {
        return Reply.fail(USERSIG_INVALID, "userSig invalid or expired");
    }

    private static Object login(Req req) {
        User u = caller(req);
        if (u == null || req.header("userSig") == null) {
            return denied();
        }
        u.lastActive = req.state.now();
        u.ext.remove("match.afterEmpty");
        return Reply.ok(Reply.obj("identifier", u.uid));
    }

    private static Object upload(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        if (req.body.length == 0) {
            return Reply.badParam("empty file");
        }
        String name = req.query("name", "file");
        Upload up = new Upload();
        up.url = req.state.storeFile(req.body, req.header("Content-Type"), name);
        up.size = req.body.length;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(req.body));
            if (img != null) {
                up.width = img.getWidth();
                up.height = img.getHeight();
            }
        } catch (IOException | RuntimeException e) {
            // not an image ImageIO reads (a voice clip, webp ...): no pixel size
        }
        String uuid = up.url.substring(up.url.lastIndexOf('/') + 1);
        im(req.state).uploads.put(uuid, up);
        return Reply.ok(Reply.obj("uuid", uuid, "url", up.url, "size", up.size, "width", up.width, "height", up.height));
    }

    private static Object send(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        JsonObject b = req.jsonObject();
        String to = Json.str(b, "to", "");
        if (req.state.user(to) == null) {
            return Reply.badParam("no such user: " + to);
        }
        Im im = im(req.state);
        JsonArray elems = new JsonArray();
        for (JsonElement e : Json.array(b, "elems")) {
            JsonObject in = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            JsonObject out = elem(im, in);
            if (out == null) {
                return Reply.badParam("bad element: " + in);
            }
            elems.add(out);
        }
        if (elems.size() == 0) {
            return Reply.badParam("no elements");
        }
        Msg m = store(req.state, u.uid, to, elems, Json.str(b, "msgId", ""), Json.num(b, "rand", -1));
        u.lastActive = req.state.now();
        return Reply.ok(view(im, m, u.uid));
    }

    /** A sent element as stored: files resolved to their urls and sizes. Null when invalid. */
    private static JsonObject elem(Im im, JsonObject in) {
        String type = Json.str(in, "type", "");
        JsonObject out = new JsonObject();
        out.addProperty("type", type);
        if (type.equals("Text")) {
            out.addProperty("text", Json.str(in, "text", ""));
        } else if (type.equals("Custom")) {
            out.addProperty("data", Json.str(in, "data", ""));
        } else if (type.equals("Image") || type.equals("Sound")) {
            String uuid = Json.str(in, "uuid", "");
            Upload up = im.uploads.get(uuid);
            if (up == null) {
                return null;
            }
            out.addProperty("uuid", uuid);
            if (type.equals("Sound")) {
                out.addProperty("url", up.url);
                out.addProperty("size", up.size);
                out.addProperty("duration", Json.num(in, "duration", 0));
            } else {
                JsonArray images = new JsonArray();
                images.add(Reply.obj("type", "Original", "url", up.url, "uuid", uuid, "size", up.size,
                        "width", up.width, "height", up.height));
                // the thumb's shorter side is at most 198 px
                int shorter = Math.min(up.width, up.height);
                double scale = shorter > 198 ? 198.0 / shorter : 1;
                images.add(Reply.obj("type", "Thumb", "url", up.url, "uuid", uuid,
                        "width", Math.round(up.width * scale), "height", Math.round(up.height * scale)));
                out.add("images", images);
            }
        } else {
            return null;
        }
        return out;
    }

    /**
     * Stores a message from one user to another; other routes may call it (e.g. a notice from
     * the server). msgId and rand are kept when given and unused, else new unique ones are made.
     * The receiver's unread count grows by one and its next /im/sync hands the message over.
     */
    public static JsonObject deliver(State st, String from, String to, JsonArray elems) {
        Msg m = store(st, from, to, elems.deepCopy(), "", -1);
        return view(im(st), m, from);
    }

    private static Msg store(State st, String from, String to, JsonArray elems, String msgId, long rand) {
        Im im = im(st);
        Msg m = new Msg();
        m.seq = im.nextSeq++;
        m.msgId = msgId.isEmpty() || im.msgIds.contains(msgId) ? "m" + m.seq + "-" + Long.toHexString(st.now()) : msgId;
        while (rand < 0 || rand > 0xffffffffL || im.rands.contains(rand)) {
            rand = (long) (Math.random() * 0xffffffffL);
        }
        m.rand = rand;
        m.time = st.now() / 1000;
        m.from = from;
        m.to = to;
        m.elems = elems;
        im.msgIds.add(m.msgId);
        im.rands.add(m.rand);
        im.messages.add(m);
        return m;
    }

    /** A message as viewer sees it: isRead is true for own messages, else up to the viewer's read mark. */
    private static JsonObject view(Im im, Msg m, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("msgId", m.msgId);
        o.addProperty("seq", m.seq);
        o.addProperty("rand", m.rand);
        o.addProperty("time", m.time);
        o.addProperty("from", m.from);
        o.addProperty("to", m.to);
        o.addProperty("isRead", m.from.equals(viewer) || m.seq <= readSeq(im, viewer, m.from));
        o.add("elems", m.elems.deepCopy());
        return o;
    }

    private static long readSeq(Im im, String owner, String peer) {
        Long s = im.readSeq.get(owner + "|" + peer);
        return s == null ? 0 : s;
    }

    private static boolean visible(Msg m, String owner) {
        return (m.from.equals(owner) || m.to.equals(owner)) && !m.deletedFor.contains(owner);
    }

    private static String peerOf(Msg m, String owner) {
        return m.from.equals(owner) ? m.to : m.from;
    }

    private static long unread(Im im, String owner, String peer) {
        long read = readSeq(im, owner, peer);
        long n = 0;
        for (Msg m : im.messages) {
            if (m.to.equals(owner) && m.from.equals(peer) && m.seq > read && !m.deletedFor.contains(owner)) {
                n++;
            }
        }
        return n;
    }

    private static Object sync(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        u.lastActive = req.state.now();
        Im im = im(req.state);
        JsonArray messages = new JsonArray();
        Map<String, Msg> last = new LinkedHashMap<>();
        for (Msg m : im.messages) {
            if (!visible(m, u.uid)) {
                continue;
            }
            last.put(peerOf(m, u.uid), m);
            if (m.to.equals(u.uid) && !m.fetched) {
                m.fetched = true;
                messages.add(view(im, m, u.uid));
            }
        }
        JsonArray conversations = new JsonArray();
        for (Map.Entry<String, Msg> e : last.entrySet()) {
            Long hidden = im.hiddenSeq.get(u.uid + "|" + e.getKey());
            if (hidden != null && e.getValue().seq <= hidden) {
                continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("peer", e.getKey());
            c.addProperty("unread", unread(im, u.uid, e.getKey()));
            c.add("last", view(im, e.getValue(), u.uid));
            conversations.add(c);
        }
        return Reply.ok(Reply.obj("messages", messages, "conversations", conversations));
    }

    private static Object history(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        String peer = req.query("peer", "");
        int count = Math.max(0, req.queryInt("count", 20));
        long before = req.queryLong("before", 0);
        Im im = im(req.state);
        JsonArray page = new JsonArray();
        for (int i = im.messages.size() - 1; i >= 0 && page.size() < count; i--) {
            Msg m = im.messages.get(i);
            if (visible(m, u.uid) && peerOf(m, u.uid).equals(peer) && (before <= 0 || m.seq < before)) {
                page.add(view(im, m, u.uid));
            }
        }
        return Reply.ok(page);
    }

    private static Object read(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        JsonObject b = req.jsonObject();
        String peer = Json.str(b, "peer", "");
        long seq = Json.num(b, "seq", 0);
        Im im = im(req.state);
        if (seq <= 0) {
            seq = im.nextSeq - 1;
        }
        im.readSeq.put(u.uid + "|" + peer, Math.max(seq, readSeq(im, u.uid, peer)));
        return Reply.ok(Reply.obj("peer", peer, "unread", unread(im, u.uid, peer)));
    }

    private static Object remove(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        String msgId = Json.str(req.jsonObject(), "msgId", "");
        for (Msg m : im(req.state).messages) {
            if (m.msgId.equals(msgId) && visible(m, u.uid)) {
                m.deletedFor.add(u.uid);
                return Reply.ok(true);
            }
        }
        return Reply.badParam("no such message: " + msgId);
    }

    private static Object profile(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        Im im = im(req.state);
        JsonObject p = im.profiles.get(u.uid);
        if (p == null) {
            p = new JsonObject();
            im.profiles.put(u.uid, p);
        }
        for (Map.Entry<String, JsonElement> e : req.jsonObject().entrySet()) {
            p.add(e.getKey(), e.getValue().deepCopy());
        }
        return Reply.ok(true);
    }

    private static Object deleteConversation(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        Im im = im(req.state);
        im.hiddenSeq.put(u.uid + "|" + Json.str(req.jsonObject(), "peer", ""), im.nextSeq - 1);
        return Reply.ok(true);
    }

    // ---- IM friend list ----

    /** Adds friend to owner's IM friend list (one direction), or updates its source and group. */
    public static void putFriend(State st, String owner, String friend, String addSource, String group) {
        Map<String, Friend> list = im(st).friends.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        Friend f = list.get(friend);
        if (f == null) {
            f = new Friend();
            f.addTime = st.now() / 1000;
            list.put(friend, f);
        }
        f.addSource = addSource;
        f.groupNames.clear();
        if (group != null) {
            f.groupNames.add(group);
        }
    }

    /** Sets a custom field of owner's entry for friend (Top, Tostatus, Status ...); null removes it. */
    public static void setFriendCustom(State st, String owner, String friend, String key, String value) {
        Map<String, Friend> list = im(st).friends.get(owner);
        Friend f = list == null ? null : list.get(friend);
        if (f == null) {
            return;
        }
        if (value == null) {
            f.customInfo.remove(key);
        } else {
            f.customInfo.put(key, value);
        }
    }

    public static void removeFriend(State st, String owner, String friend) {
        Map<String, Friend> list = im(st).friends.get(owner);
        if (list != null) {
            list.remove(friend);
        }
    }

    /** The friend's IM profile: its account's data, overridden by what it set with /im/profile. */
    private static Object friends(Req req) {
        User u = caller(req);
        if (u == null) {
            return denied();
        }
        Im im = im(req.state);
        JsonArray out = new JsonArray();
        Map<String, Friend> list = im.friends.get(u.uid);
        if (list == null) {
            return Reply.ok(out);
        }
        for (Map.Entry<String, Friend> e : list.entrySet()) {
            User other = req.state.user(e.getKey());
            JsonObject set = im.profiles.get(e.getKey());
            JsonObject profile = new JsonObject();
            profile.addProperty("nickName", Json.str(set, "Tag_Profile_IM_Nick", other == null ? "" : other.userName));
            profile.addProperty("gender", Json.num(set, "Tag_Profile_IM_Gender", other == null ? 0 : other.gender));
            profile.addProperty("faceUrl", Json.str(set, "Tag_Profile_IM_Image", other == null ? "" : other.firstImg()));
            profile.addProperty("birthday", Json.num(set, "Tag_Profile_IM_BirthDay",
                    other == null || other.birthTime == Long.MIN_VALUE ? 0 : other.birthTime));
            profile.addProperty("level", other == null ? 0 : other.subType);
            Friend f = e.getValue();
            JsonObject custom = new JsonObject();
            for (Map.Entry<String, String> c : f.customInfo.entrySet()) {
                custom.addProperty(c.getKey(), c.getValue());
            }
            JsonArray groups = new JsonArray();
            for (String g : f.groupNames) {
                groups.add(g);
            }
            JsonObject o = new JsonObject();
            o.addProperty("identifier", e.getKey());
            o.addProperty("addTime", f.addTime);
            o.addProperty("addSource", f.addSource == null ? "" : f.addSource);
            o.add("customInfo", custom);
            o.add("groupNames", groups);
            o.add("profile", profile);
            out.add(o);
        }
        return Reply.ok(out);
    }
}
