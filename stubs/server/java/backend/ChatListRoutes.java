// Stands in for the app's backend (see BackendServer): friend list and groups, top, unmatch, online status, sleepers, system user, post office letters.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The chat-list endpoints of ChallengeApiService. Friends are the IM friend lists of
 * {@link ImRoutes} (as other routes fill them: a match puts both in group "formal", a letter reply
 * both in group "temp" with source AddSource_Type_letter). An entry's group gives its friendState
 * as the app's MatchUser.covertTIMFriend reads it: "formal" 0, "temp" 1, none 2 (a sleeper); its
 * source gives friendType (wink 1, game 2, ring 3, letter 4, ctree 5, bLetter 6).
 * <ul>
 * <li>Top: the custom field "Top" of my entry for the friend ("1", or removed).</li>
 * <li>Unmatch: my entry goes, the friend's entry for me gets Tostatus "2" (deleted by the other),
 * and the match (MatchRoutes' user.ext "match.matches") is undone on both sides.</li>
 * <li>Online: a user active in the last five minutes ({@link User#online}).</li>
 * <li>System user: the seed's "chatSystemUser"; the first time a user asks for it, the seed's
 * "chatSystemNotices" are queued as system pushes (msgType 1002, from "admin") for that user.</li>
 * <li>Letters: the seed's "letters" plus those users send. A letter goes to one receiver only:
 * receive hands a random letter of someone else not yet taken (same language first), or code
 * {@link #NO_LETTER}. Replying to the received letter makes the two pen friends and delivers the
 * letter into their IM conversation, from its writer.</li>
 * </ul>
 */
public final class ChatListRoutes {
    /** No letter left to receive (the app then offers to write one). */
    public static final int NO_LETTER = 8008;

    private static final Random RANDOM = new Random();

    private ChatListRoutes() {
    }

    /** One letter of the post office. */
    static final class Letter {
        String id;
        String from;
        String msg;
        String lang;
        /** 1 when written by hand, 0 when a template was sent unchanged. */
        int own;
        long time;
        String receiver;
        boolean replied;
    }

    /** The post office of one server. */
    static final class Office {
        long nextId = 1;
        final List<Letter> letters = new ArrayList<>();
    }

    public static void register(BackendServer s) {
        s.route("GET", "/v1/friends/{uid}/group", ChatListRoutes::group);
        s.route("POST", "/v1/friends/{uid}/topper/{fuid}", ChatListRoutes::topper);
        s.route("POST", "/v1/friends/{uid}/unmatch/{fuid}", ChatListRoutes::unmatch);
        s.route("DELETE", "/v1/friends/{uid}/old", ChatListRoutes::deleteOld);
        s.route("GET", "/v1/user/{uid}/online", ChatListRoutes::online);
        s.route("GET", "/v1/user/{uid}/sys/{lang}", ChatListRoutes::systemUser);
        s.route("GET", "/v1/letter/{uid}/count", ChatListRoutes::letterCount);
        s.route("GET", "/v1/letter/{uid}/receive", ChatListRoutes::receiveLetter);
        s.route("POST", "/v1/letter/{uid}/reply/{tuid}", ChatListRoutes::replyLetter);
        s.route("POST", "/v2/letter/{uid}/send", ChatListRoutes::sendLetter);
    }

    // ---- friends ----

    /** friendState of an IM friend entry, as MatchUser.covertTIMFriend reads it. */
    static int friendState(ImRoutes.Friend f) {
        String group = f.groupNames.isEmpty() ? "" : f.groupNames.get(0);
        if ("formal".equals(group)) {
            return 0;
        }
        if ("temp".equals(group)) {
            return 1;
        }
        String source = f.addSource == null ? "" : f.addSource;
        if (source.equals("AddSource_Type_formal")) {
            return 0;
        }
        if (source.equals("AddSource_Type_ring") || source.equals("AddSource_Type_game")
                || source.equals("AddSource_Type_wink") || source.equals("AddSource_Type_letter")
                || source.equals("AddSource_Type_ctree")) {
            return 1;
        }
        return 2;
    }

    static int friendType(ImRoutes.Friend f) {
        switch (f.addSource == null ? "" : f.addSource) {
            case "AddSource_Type_wink":
                return 1;
            case "AddSource_Type_game":
                return 2;
            case "AddSource_Type_ring":
                return 3;
            case "AddSource_Type_letter":
                return 4;
            case "AddSource_Type_ctree":
                return 5;
            case "AddSource_Type_bLetter":
                return 6;
            default:
                return 0;
        }
    }

    private static Map<String, ImRoutes.Friend> friends(State st, String owner) {
        Map<String, ImRoutes.Friend> list = ImRoutes.im(st).friends.get(owner);
        return list == null ? new LinkedHashMap<String, ImRoutes.Friend>() : list;
    }

    private static Reply checkOwner(Req req) {
        return req.user.uid.equals(req.param("uid")) ? null : Reply.badParam("uid is not the signing user");
    }

    /** FriendListResult: my friends of one friendState (listType) and friendType (groupType, -1 all) added after startTime (s). */
    private static Object group(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        int listType = req.queryInt("listType", 0);
        int groupType = req.queryInt("groupType", -1);
        long startTime = req.queryLong("startTime", 0);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, ImRoutes.Friend> e : friends(req.state, req.user.uid).entrySet()) {
            ImRoutes.Friend f = e.getValue();
            User other = req.state.user(e.getKey());
            if (other == null || friendState(f) != listType || f.addTime <= startTime
                    || (groupType >= 0 && friendType(f) != groupType)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("uid", other.uid);
            o.addProperty("userName", other.userName);
            o.addProperty("gender", other.gender);
            o.addProperty("birthTime", other.birthTime);
            o.addProperty("headImg", other.firstImg());
            o.addProperty("subType", other.subType);
            o.addProperty("createTime", f.addTime);
            o.addProperty("isNew", f.addTime);
            o.addProperty("isTop", "1".equals(f.customInfo.get("Top")) ? 1 : 0);
            String to = f.customInfo.get("Tostatus");
            o.addProperty("type", "3".equals(to) ? 2 : "1".equals(to) ? 1 : 0);
            o.addProperty("beDelete", "2".equals(to) || "4".equals(to) ? 1 : 0);
            o.addProperty("status", friendState(f) == 0 ? 3 : 0);
            o.addProperty("friendState", friendState(f));
            o.addProperty("friendType", friendType(f));
            list.add(o);
        }
        return Reply.ok(Reply.obj("timeStamp", req.state.now() / 1000, "friendsList", list, "flag", 0));
    }

    private static Object topper(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        String fuid = req.param("fuid");
        if (!friends(req.state, req.user.uid).containsKey(fuid)) {
            return Reply.fail(Reply.NOT_FOUND, "not a friend: " + fuid);
        }
        boolean top = req.queryInt("type", 0) == 1;
        ImRoutes.setFriendCustom(req.state, req.user.uid, fuid, "Top", top ? "1" : null);
        return Reply.ok("");
    }

    @SuppressWarnings("unchecked")
    private static Object unmatch(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        String fuid = req.param("fuid");
        if (!friends(req.state, req.user.uid).containsKey(fuid)) {
            return Reply.fail(Reply.NOT_FOUND, "not a friend: " + fuid);
        }
        JsonObject body = req.jsonObject();
        ImRoutes.removeFriend(req.state, req.user.uid, fuid);
        ImRoutes.setFriendCustom(req.state, fuid, req.user.uid, "Tostatus", "2");
        User other = req.state.user(fuid);
        for (User[] pair : new User[][]{{req.user, other}, {other, req.user}}) {
            if (pair[0] != null && pair[1] != null && pair[0].ext.get("match.matches") instanceof Map) {
                ((Map<String, Object>) pair[0].ext.get("match.matches")).remove(pair[1].uid);
            }
        }
        List<JsonObject> reasons = (List<JsonObject>) req.user.ext.computeIfAbsent("chatlist.unmatchReasons",
                k -> new ArrayList<JsonObject>());
        reasons.add(Reply.obj("uid", fuid, "cancelReason", Json.str(body, "cancelReason", ""),
                "friendType", Json.integer(body, "friendType", 0), "time", req.state.now()));
        return Reply.ok("");
    }

    /** Deletes all my friends of one friendState (the sleepers: 2). */
    private static Object deleteOld(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        int state = req.queryInt("friendState", 2);
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, ImRoutes.Friend> e : friends(req.state, req.user.uid).entrySet()) {
            if (friendState(e.getValue()) == state) {
                gone.add(e.getKey());
            }
        }
        for (String uid : gone) {
            ImRoutes.removeFriend(req.state, req.user.uid, uid);
        }
        return Reply.ok(String.valueOf(gone.size()));
    }

    /** Whether the user of the path (anyone, not only the caller) is online: "true" or "false". */
    private static Object online(Req req) {
        User target = req.state.user(req.param("uid"));
        if (target == null) {
            return Reply.fail(Reply.NOT_FOUND, "no such user");
        }
        return Reply.ok(String.valueOf(target.online(req.state.now())));
    }

    // ---- system user ----

    @SuppressWarnings("unchecked")
    private static Object systemUser(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        JsonObject seed = Json.object(req.state.seed(), "chatSystemUser");
        JsonObject o = seed == null ? new JsonObject() : seed.deepCopy();
        long created = req.user.createTime / 1000;
        o.addProperty("createTime", created);
        o.addProperty("isNew", created);
        o.addProperty("friendState", 0);
        o.addProperty("isTop", 1);
        o.addProperty("status", 3);
        if (req.user.ext.put("chatlist.noticesSent", Boolean.TRUE) == null) {
            long now = req.state.now();
            int n = 0;
            for (com.google.gson.JsonElement e : req.state.seedArray("chatSystemNotices")) {
                req.state.queuePush(req.user.uid, 1002, e, now + n, "admin", "sys-" + req.user.uid + "-" + (++n));
            }
        }
        return Reply.ok(o);
    }

    // ---- letters ----

    static Office office(State st) {
        return st.ext("chatlist.letters", () -> {
            Office office = new Office();
            for (com.google.gson.JsonElement e : st.seedArray("letters")) {
                JsonObject o = e.getAsJsonObject();
                Letter l = new Letter();
                l.id = "letter-" + office.nextId++;
                l.from = Json.str(o, "from", "");
                l.msg = Json.str(o, "msg", "");
                l.lang = Json.str(o, "lang", "en");
                l.own = 1;
                l.time = st.now();
                office.letters.add(l);
            }
            return office;
        });
    }

    /** Letters I could receive: someone else's, not yet taken, their writer still here. */
    private static List<Letter> waiting(State st, String uid) {
        List<Letter> out = new ArrayList<>();
        for (Letter l : office(st).letters) {
            if (l.receiver == null && !l.from.equals(uid) && st.user(l.from) != null) {
                out.add(l);
            }
        }
        return out;
    }

    private static Object letterCount(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        return Reply.ok(String.valueOf(waiting(req.state, req.user.uid).size()));
    }

    private static Object receiveLetter(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        List<Letter> all = waiting(req.state, req.user.uid);
        if (all.isEmpty()) {
            return Reply.fail(NO_LETTER, "no letter for now");
        }
        String lang = req.query("lang", "");
        List<Letter> same = new ArrayList<>();
        for (Letter l : all) {
            if (l.lang.equals(lang)) {
                same.add(l);
            }
        }
        List<Letter> pick = same.isEmpty() ? all : same;
        Letter l = pick.get(RANDOM.nextInt(pick.size()));
        l.receiver = req.user.uid;
        User writer = req.state.user(l.from);
        String place = writer.location == null || writer.location.isEmpty() ? "" : " in " + writer.location;
        return Reply.ok(Reply.obj("uid", l.from, "msg", l.msg, "msgId", l.id, "lang", l.lang,
                "note", "From a stranger" + place));
    }

    /** I (uid) answer the letter msgId I received from tuid: we become pen friends and the letter opens our chat. */
    private static Object replyLetter(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        String tuid = req.param("tuid");
        String id = req.query("msgId", "");
        Letter letter = null;
        for (Letter l : office(req.state).letters) {
            if (l.id.equals(id)) {
                letter = l;
            }
        }
        if (letter == null || !req.user.uid.equals(letter.receiver) || !letter.from.equals(tuid)) {
            return Reply.badParam("no such letter received from " + tuid);
        }
        if (!letter.replied) {
            letter.replied = true;
            ImRoutes.putFriend(req.state, req.user.uid, tuid, "AddSource_Type_letter", "temp");
            ImRoutes.putFriend(req.state, tuid, req.user.uid, "AddSource_Type_letter", "temp");
            JsonArray elems = new JsonArray();
            elems.add(Reply.obj("type", "Text", "text", letter.msg));
            ImRoutes.deliver(req.state, tuid, req.user.uid, elems);
        }
        return Reply.ok(true);
    }

    private static Object sendLetter(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        String msg = req.query("msg", "").trim();
        if (msg.isEmpty()) {
            return Reply.badParam("empty letter");
        }
        Office office = office(req.state);
        Letter l = new Letter();
        l.id = "letter-" + office.nextId++;
        l.from = req.user.uid;
        l.msg = msg;
        l.lang = req.query("lang", "en");
        l.own = req.queryInt("type", 1);
        l.time = req.state.now();
        office.letters.add(l);
        return Reply.ok(l.id);
    }
}
