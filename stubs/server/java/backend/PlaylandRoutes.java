// Stands in for the app server's playland endpoints: square games and activities, game and voice invites, gift ranks, the party (activity 2019).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Playland. Seed key "playland": {datingPerDay, inviteExpire, party: {id, hours, openHours, prizePool,
 * luckyPersons, freeTimesPerDay, adTasksPerDay, ticket}}.
 * <ul>
 * <li>Square (games "00".."03", activities "101" Wink and "102" Ring): flag 1 joins, 0 leaves. A
 * joining user is paired with the longest waiting compatible user (each one's likeGender 0 or the
 * other's gender), and the two become temporary IM friends (group "temp"); a non-VIP male filtering by gender pays
 * the coins the app is told (goldTaskInfo ONE_TEMP_MATCH_GENDER, 8005 when short).
 * A game pair gets a room and both get an accepted game invite (803, actionType 3); a Wink pair gets
 * the dating message (703) from each other; a Ring pair gets a voice room they are both in (602, gameFlag "102").
 * The online count of a game is its waiting users plus those in its rooms. The chat of a temporary friend
 * lasts the "expire" seconds of the feature switch randomMatch from when they met; its status answers
 * where they met and the seconds left.</li>
 * <li>Invites (803 game, 601 voice): actionType 1 opens a room and tells the friend; 2 cancel, 3 accept,
 * 4 refuse, 5 timeout, 8 drop are passed on with the room id. Room info answers its user count.</li>
 * <li>Ranks from GiftRoutes.sentGifts: wealth (1 day, 2 week, 7 month) sums what each user sent, charm
 * (4, 5, 8) what each received; highest first.</li>
 * <li>Party: tickets are the "story_activity_2019" gifts a user sent (party.ticket, GiftRoutes sends them);
 * times = free times of the day plus rewarded ads (inspire) minus tickets sent today. The round starts when
 * first asked for: tickets are sent for "hours" (state 2), the draw waits "openHours" (3), then the
 * lucky ticket is drawn (4).</li>
 * </ul>
 */
public final class PlaylandRoutes {
    public static final int NOT_ENOUGH_COINS = 8005;
    public static final String TICKET_GIFT = "story_activity_2019";

    private PlaylandRoutes() {
    }

    /** A user waiting in a square. */
    public static final class Waiting {
        public String uid;
        public int gender;
        public int likeGender;
        public long since;
    }

    /** A game or voice room. */
    public static final class Room {
        public String id;
        public String kind;
        /** The game ("00".."03"), or "102" for a Ring room: gameFlag in its messages. */
        public String gameId;
        public String from;
        public String to;
        /** Last action: 1 invited, 2 cancelled, 3 accepted, 4 refused, 5 timed out, 8 dropped. */
        public int state;
        public long created;
    }

    /** The area's state (State.ext "playland"). */
    public static final class Playland {
        public final Map<String, List<Waiting>> squares = new LinkedHashMap<>();
        public final Map<String, Room> rooms = new LinkedHashMap<>();
        /** "uid|epochDay" -> Wink/Ring joins used. */
        public final Map<String, Integer> datingUsed = new LinkedHashMap<>();
        /** "uid|epochDay" -> rewarded ads counted. */
        public final Map<String, Integer> inspired = new LinkedHashMap<>();
        /** uid -> proofs uploaded. */
        public final Map<String, JsonObject> proofs = new LinkedHashMap<>();
        public int nextRoom = 1;
        /** When the party round began (ms): the first time it was asked for. */
        public long partyStart = -1;
    }

    private static long partyStart(State st) {
        Playland p = playland(st);
        if (p.partyStart < 0) {
            p.partyStart = st.now();
        }
        return p.partyStart;
    }

    public static Playland playland(State st) {
        return st.ext("playland", Playland::new);
    }

    public static void register(BackendServer s) {
        s.route("GET", "/v1/square/game/online/num", PlaylandRoutes::onlineCounts);
        s.route("GET", "/v1/square/{uid}/game/{gameId}", req -> square(req, "game", req.param("gameId")));
        s.route("GET", "/v1/square/{uid}/activity/info", PlaylandRoutes::datingStatus);
        s.route("GET", "/v1/square/{uid}/activity/{activityId}", req -> square(req, "activity", req.param("activityId")));
        s.route("GET", "/v1/square/{uid}/activity/{fuid}/status", PlaylandRoutes::chatStatus);
        s.route("GET", "/v1/chatmsg/{uid}/game/invite/{fuid}", req -> invite(req, "game", 803));
        s.route("GET", "/v1/chatmsg/{uid}/voice/invite/{fuid}", req -> invite(req, "voice", 601));
        s.route("GET", "/v1/chatmsg/game/{roomId}", PlaylandRoutes::roomInfo);
        s.route("GET", "/v1/chatmsg/voice/{roomId}", PlaylandRoutes::roomInfo);
        s.route("GET", "/v1/user/{uid}/gift/rank", PlaylandRoutes::giftRank);
        s.route("GET", "/v1/activity/{uid}/{activityId}", PlaylandRoutes::partyDetail);
        s.route("GET", "/v1/activity/{uid}/{activityId}/coupon", PlaylandRoutes::coupons);
        s.route("GET", "/v1/activity/{uid}/{activityId}/result", PlaylandRoutes::lotteryResult);
        s.route("PUT", "/v1/activity/{uid}/upload/{activityId}/proof", PlaylandRoutes::uploadProof);
        s.route("POST", "/v1/activity/{uid}/inspire/{activityId}", PlaylandRoutes::inspire);
    }

    private static JsonObject conf(State st) {
        JsonObject c = Json.object(st.seed(), "playland");
        return c != null ? c : new JsonObject();
    }

    private static JsonObject party(State st) {
        JsonObject p = Json.object(conf(st), "party");
        return p != null ? p : new JsonObject();
    }

    private static long epochDay(State st) {
        return Math.floorDiv(st.now(), 24 * 3600 * 1000L);
    }

    private static boolean vip(User u) {
        return u.subType != 0;
    }

    // ---- square ----

    private static Object onlineCounts(Req req) {
        State st = req.state;
        Playland p = playland(st);
        JsonObject counts = new JsonObject();
        for (String game : new String[]{"00", "01", "02", "03"}) {
            List<Waiting> waiting = p.squares.get("game/" + game);
            int n = waiting == null ? 0 : waiting.size();
            for (Room r : p.rooms.values()) {
                if ("game".equals(r.kind) && game.equals(r.gameId) && r.state == 3) {
                    n += 2;
                }
            }
            counts.addProperty(game, n);
        }
        return Reply.ok(counts);
    }

    private static boolean suits(Waiting a, Waiting b) {
        return (a.likeGender == 0 || a.likeGender == b.gender) && (b.likeGender == 0 || b.likeGender == a.gender);
    }

    private static Object square(Req req, String kind, String id) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        User me = req.user;
        Playland p = playland(st);
        String key = kind + "/" + id;
        List<Waiting> waiting = p.squares.computeIfAbsent(key, k -> new ArrayList<>());
        if (req.queryInt("flag", 1) == 0) {
            boolean was = waiting.removeIf(w -> w.uid.equals(me.uid));
            return was ? Reply.ok("left") : Reply.fail(8001, "not waiting");
        }
        if (me.gender == 0 || me.birthTime == Long.MIN_VALUE) {
            return Reply.fail(1004, "profile incomplete");
        }
        for (Waiting w : waiting) {
            if (w.uid.equals(me.uid)) {
                return Reply.fail(8003, "already waiting");
            }
        }
        Waiting self = new Waiting();
        self.uid = me.uid;
        self.gender = me.gender;
        self.likeGender = req.queryInt("likeGender", 0);
        self.since = st.now();
        String dayKey = me.uid + "|" + epochDay(st);
        if ("activity".equals(kind) && p.datingUsed.getOrDefault(dayKey, 0) >= Json.integer(conf(st), "datingPerDay", 3)) {
            return Reply.fail(8002, "no times left today");
        }
        if (self.likeGender != 0 && !vip(me) && me.gender != 2) {
            int cost = Math.abs(Json.integer(Json.object(st.seed(), "goldTaskInfo"), "ONE_TEMP_MATCH_GENDER", 0));
            if (me.coins < cost) {
                return Reply.fail(NOT_ENOUGH_COINS, "not enough coins");
            }
            me.coins -= cost;
            GiftRoutes.coinsChanged(st, me, -cost);
        }
        if ("activity".equals(kind)) {
            p.datingUsed.merge(dayKey, 1, Integer::sum);
        }
        for (Iterator<Waiting> it = waiting.iterator(); it.hasNext(); ) {
            Waiting other = it.next();
            if (suits(self, other)) {
                it.remove();
                pair(st, kind, id, other.uid, me.uid);
                return Reply.ok("matched");
            }
        }
        waiting.add(self);
        return Reply.ok("waiting");
    }

    private static void pair(State st, String kind, String id, String waiter, String joiner) {
        // a random pair become each other's temporary friends, marked with where they met
        String source = "game".equals(kind) ? "AddSource_Type_game" : "102".equals(id) ? "AddSource_Type_ring" : "AddSource_Type_wink";
        ImRoutes.putFriend(st, waiter, joiner, source, "temp");
        ImRoutes.putFriend(st, joiner, waiter, source, "temp");
        if ("game".equals(kind)) {
            Room r = newRoom(st, "game", id, waiter, joiner);
            r.state = 3;
            send(st, joiner, waiter, 803, gameBody(r, 3));
            send(st, waiter, joiner, 803, gameBody(r, 3));
        } else if ("102".equals(id)) {
            Room r = newRoom(st, "voice", id, joiner, waiter);
            r.state = 3;
            send(st, joiner, waiter, 602, gameBody(r, 3));
            send(st, waiter, joiner, 602, gameBody(r, 3));
        } else {
            send(st, waiter, joiner, 703, "");
            send(st, joiner, waiter, 703, "");
        }
    }

    private static Object datingStatus(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        Playland p = playland(st);
        String activity = req.query("gameFlag", "101");
        boolean in = false;
        List<Waiting> waiting = p.squares.get("activity/" + activity);
        if (waiting != null) {
            for (Waiting w : waiting) {
                in |= w.uid.equals(req.user.uid);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("surplus", Json.integer(conf(st), "datingPerDay", 3)
                - p.datingUsed.getOrDefault(req.user.uid + "|" + epochDay(st), 0));
        o.addProperty("expireTime", (epochDay(st) + 1) * 24 * 3600 - st.now() / 1000);
        o.addProperty("inTheMatch", in);
        return Reply.ok(o);
    }

    private static final List<String> MET_AT = Arrays.asList("", "AddSource_Type_wink", "AddSource_Type_game",
            "AddSource_Type_ring", "AddSource_Type_letter", "AddSource_Type_ctree", "AddSource_Type_bLetter");

    /** GameStatusResponse of a friend: where we met (MatchUser's friendType) and, while temporary, the seconds left. */
    private static Object chatStatus(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        Map<String, ImRoutes.Friend> mine = ImRoutes.im(st).friends.get(req.user.uid);
        ImRoutes.Friend f = mine == null ? null : mine.get(req.param("fuid"));
        if (f == null) {
            return Reply.fail(Reply.NOT_FOUND, "not a friend");
        }
        long expire = 0;
        for (JsonElement e : st.seedArray("featureSwitches")) {
            if ("randomMatch".equals(Json.str(e.getAsJsonObject(), "funcSwitch", ""))) {
                expire = Long.parseLong(Json.str(Json.object(e.getAsJsonObject(), "config"), "expire", "0"));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("friendType", Math.max(0, MET_AT.indexOf(f.addSource)));
        o.addProperty("expireTime", f.groupNames.contains("temp") ? Math.max(0, f.addTime + expire - st.now() / 1000) : 0);
        return Reply.ok(o);
    }

    // ---- invites and rooms ----

    private static Room newRoom(State st, String kind, String gameId, String from, String to) {
        Playland p = playland(st);
        Room r = new Room();
        r.id = kind.charAt(0) + "" + (p.nextRoom++) + "-" + Long.toHexString(st.now());
        r.kind = kind;
        r.gameId = gameId;
        r.from = from;
        r.to = to;
        r.state = 1;
        r.created = st.now();
        p.rooms.put(r.id, r);
        return r;
    }

    private static String gameBody(Room r, int action) {
        JsonObject b = new JsonObject();
        b.addProperty("roomId", r.id);
        b.addProperty("gameFlag", r.gameId);
        b.addProperty("actionType", action);
        return b.toString();
    }

    private static String voiceBody(Room r, int action) {
        JsonObject b = new JsonObject();
        b.addProperty("roomId", r.id);
        b.addProperty("actionType", action);
        if (action == 8) {
            b.addProperty("connectTime", Math.max(0, (int) ((System.currentTimeMillis() - r.created) / 1000)));
        }
        return b.toString();
    }

    /** A custom IM message as the app's TimMessageConverter reads it: {msgType, body, toUid}. */
    private static void send(State st, String from, String to, int msgType, String body) {
        JsonObject data = new JsonObject();
        data.addProperty("msgType", msgType);
        data.addProperty("body", body);
        data.addProperty("toUid", to);
        data.addProperty("isRead", 0);
        JsonArray elems = new JsonArray();
        elems.add(Reply.obj("type", "Custom",
                "data", Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8))));
        ImRoutes.deliver(st, from, to, elems);
    }

    private static Object invite(Req req, String kind, int msgType) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        String friend = req.param("fuid");
        if (st.user(friend) == null) {
            return Reply.fail(Reply.NOT_FOUND, "no such user");
        }
        int action = req.queryInt("actionType", 1);
        int expire = Json.integer(conf(st), "inviteExpire", 60);
        Room r;
        if (action == 1) {
            r = newRoom(st, kind, req.query("gameFlag"), req.user.uid, friend);
        } else {
            r = playland(st).rooms.get(req.query("roomId", ""));
            if (r == null || !r.kind.equals(kind)
                    || !(req.user.uid.equals(r.from) || req.user.uid.equals(r.to))) {
                return Reply.fail(Reply.NOT_FOUND, "no such room");
            }
            if (action == 3 && r.state != 1) {
                return Reply.fail(1004, "room closed");
            }
            if (action == 3) {
                r.created = st.now();
            }
            r.state = action;
        }
        send(st, req.user.uid, friend, msgType, "game".equals(kind) ? gameBody(r, action) : voiceBody(r, action));
        JsonObject o = new JsonObject();
        o.addProperty("roomId", r.id);
        o.addProperty("expire", String.valueOf(expire));
        return Reply.ok(o.toString());
    }

    /** The room's user count as a decimal string: 1 while invited, 2 while both are in, else 0. */
    private static Object roomInfo(Req req) {
        State st = req.state;
        Room r = playland(st).rooms.get(req.param("roomId"));
        int users = 0;
        if (r != null && (req.user.uid.equals(r.from) || req.user.uid.equals(r.to))) {
            boolean fresh = st.now() - r.created < Json.integer(conf(st), "inviteExpire", 60) * 1000L;
            users = r.state == 3 ? 2 : r.state == 1 && fresh ? 1 : 0;
        }
        return Reply.ok(String.valueOf(users));
    }

    // ---- ranks ----

    private static long periodStart(State st, int type) {
        LocalDate today = Instant.ofEpochMilli(st.now()).atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate start;
        if (type == 2 || type == 5) {
            start = today.with(DayOfWeek.MONDAY);
        } else if (type == 7 || type == 8) {
            start = today.withDayOfMonth(1);
        } else {
            start = today;
        }
        return start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static long periodEnd(State st, int type) {
        LocalDate start = Instant.ofEpochMilli(periodStart(st, type)).atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate end = type == 2 || type == 5 ? start.plusWeeks(1) : type == 7 || type == 8 ? start.plusMonths(1) : start.plusDays(1);
        return end.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static Object giftRank(Req req) {
        State st = req.state;
        int type = req.queryInt("rankType", 1);
        boolean charm = type == 4 || type == 5 || type == 8;
        if (!charm && type != 1 && type != 2 && type != 7) {
            return Reply.badParam("rankType " + type);
        }
        int limit = req.queryInt("limit", 50);
        long from = periodStart(st, type);
        Map<String, Long> score = new LinkedHashMap<>();
        for (GiftRoutes.Sent g : GiftRoutes.sentGifts(st)) {
            if (g.time >= from) {
                score.merge(charm ? g.to : g.from, (long) g.price, Long::sum);
            }
        }
        List<Map.Entry<String, Long>> order = new ArrayList<>(score.entrySet());
        order.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JsonArray ranks = new JsonArray();
        synchronized (st) {
            for (int i = 0; i < order.size() && i < limit; i++) {
                User u = st.user(order.get(i).getKey());
                if (u == null) {
                    continue;
                }
                JsonObject r = new JsonObject();
                r.addProperty("uid", u.uid);
                r.addProperty("userName", u.userName);
                r.addProperty("headImg", u.headImg);
                r.addProperty("score", order.get(i).getValue());
                r.addProperty("rank", ranks.size() + 1);
                r.addProperty("rankType", type);
                ranks.add(r);
            }
        }
        JsonObject o = new JsonObject();
        o.add("ranks", ranks);
        o.addProperty("type", type);
        o.addProperty("countdown", (int) ((periodEnd(st, type) - st.now()) / 1000));
        return Reply.ok(o);
    }

    // ---- party (activity 2019) ----

    private static List<GiftRoutes.Sent> tickets(State st, String uid) {
        List<GiftRoutes.Sent> out = new ArrayList<>();
        for (GiftRoutes.Sent g : GiftRoutes.sentGifts(st)) {
            if (TICKET_GIFT.equals(g.goodsNo) && g.from.equals(uid)) {
                out.add(g);
            }
        }
        return out;
    }

    /** Times left today: free times plus rewarded ads minus tickets sent today. */
    public static int partyTimes(State st, User u) {
        synchronized (st) {
            return partyTimesLocked(st, u);
        }
    }

    private static int partyTimesLocked(State st, User u) {
        long today = epochDay(st);
        int sentToday = 0;
        for (GiftRoutes.Sent g : tickets(st, u.uid)) {
            sentToday += Math.floorDiv(g.time, 24 * 3600 * 1000L) == today ? 1 : 0;
        }
        return Math.max(0, Json.integer(party(st), "freeTimesPerDay", 1)
                + playland(st).inspired.getOrDefault(u.uid + "|" + today, 0) - sentToday);
    }

    static long partyId(State st) {
        return Json.num(party(st), "id", 2019);
    }

    /** The ticket gift (GiftBean) of the party, or null when the seed has none. */
    static JsonObject ticketGift(State st) {
        JsonObject t = Json.object(party(st), "ticket");
        return t == null ? null : t.deepCopy();
    }

    /** Why a ticket can't be sent now (10003 the party no longer takes tickets, 8021 no times left today), or null. */
    static Reply ticketRefused(State st, User u) {
        if (partyState(st) != 2) {
            return Reply.fail(10003, "the party is over");
        }
        return partyTimesLocked(st, u) <= 0 ? Reply.fail(8021, "no times left today") : null;
    }

    /** Rewarded ads that may still be counted today. */
    public static int partyTaskRemain(State st, User u) {
        return Math.max(0, Json.integer(party(st), "adTasksPerDay", 3)
                - playland(st).inspired.getOrDefault(u.uid + "|" + epochDay(st), 0));
    }

    /** When tickets stop (ms). */
    private static long partyEnd(State st) {
        return partyStart(st) + Json.num(party(st), "hours", 72) * 3600 * 1000L;
    }

    /** When the lucky ticket is drawn (ms). */
    private static long partyOpen(State st) {
        return partyEnd(st) + Json.num(party(st), "openHours", 1) * 3600 * 1000L;
    }

    /** PartyModelResult's state: 2 tickets are sent, 3 waiting for the draw, 4 drawn. */
    static int partyState(State st) {
        long now = st.now();
        return now < partyEnd(st) ? 2 : now < partyOpen(st) ? 3 : 4;
    }

    private static Object partyDetail(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        JsonObject conf = party(st);
        int state = partyState(st);
        JsonObject info = new JsonObject();
        info.addProperty("id", Json.num(conf, "id", 2019));
        info.addProperty("state", state);
        info.addProperty("remain", Math.max(0, ((state == 2 ? partyEnd(st) : partyOpen(st)) - st.now()) / 1000));
        info.addProperty("open", partyOpen(st) / 1000);
        int mine = tickets(st, req.user.uid).size();
        JsonArray users = new JsonArray();
        Map<String, Integer> counts = new LinkedHashMap<>();
        long total = 0;
        for (GiftRoutes.Sent g : GiftRoutes.sentGifts(st)) {
            if (TICKET_GIFT.equals(g.goodsNo)) {
                counts.merge(g.from, 1, Integer::sum);
                total++;
            }
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            User u = st.user(e.getKey());
            users.add(Reply.obj("count", e.getValue(), "name", u == null ? "" : u.userName));
        }
        JsonObject o = new JsonObject();
        o.add("info", info);
        o.addProperty("number", mine);
        o.addProperty("times", partyTimes(st, req.user));
        o.addProperty("task", partyTaskRemain(st, req.user));
        o.addProperty("total", total);
        o.addProperty("luckyAmount", Json.num(conf, "prizePool", 10000));
        o.addProperty("luckyPersons", Json.integer(conf, "luckyPersons", 1));
        o.addProperty("luckyNumber", state >= 4 && total > 0 ? ticketNumber(luckyIndex(st, total)) : "");
        o.addProperty("win", state >= 4 && won(st, req.user.uid));
        o.add("users", users);
        return Reply.ok(o);
    }

    static String ticketNumber(int index) {
        return String.format("%06d", 100000 + index * 7919 % 900000);
    }

    private static int luckyIndex(State st, long total) {
        return (int) (Json.num(party(st), "id", 2019) % total);
    }

    private static boolean won(State st, String uid) {
        int i = 0;
        for (GiftRoutes.Sent g : GiftRoutes.sentGifts(st)) {
            if (TICKET_GIFT.equals(g.goodsNo)) {
                if (i == luckyIndex(st, countTickets(st))) {
                    return g.from.equals(uid);
                }
                i++;
            }
        }
        return false;
    }

    static long countTickets(State st) {
        long n = 0;
        for (GiftRoutes.Sent g : GiftRoutes.sentGifts(st)) {
            n += TICKET_GIFT.equals(g.goodsNo) ? 1 : 0;
        }
        return Math.max(1, n);
    }

    private static Object coupons(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        int page = Math.max(1, req.queryInt("page", 1));
        int size = Math.max(1, req.queryInt("size", 30));
        List<String> numbers = new ArrayList<>();
        int i = 0;
        for (GiftRoutes.Sent g : GiftRoutes.sentGifts(st)) {
            if (TICKET_GIFT.equals(g.goodsNo)) {
                if (g.from.equals(req.user.uid)) {
                    numbers.add(ticketNumber(i));
                }
                i++;
            }
        }
        JsonArray coupon = new JsonArray();
        for (int k = (page - 1) * size; k < numbers.size() && k < page * size; k++) {
            coupon.add(Reply.obj("content", numbers.get(k)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", numbers.size());
        o.add("coupon", coupon);
        return Reply.ok(o);
    }

    private static Object lotteryResult(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        if (partyState(st) < 4) {
            return Reply.fail(Reply.NOT_FOUND, "not drawn yet");
        }
        JsonObject conf = party(st);
        JsonArray prizes = new JsonArray();
        prizes.add(Reply.obj("type", 1, "count", Json.integer(conf, "luckyPersons", 1)));
        JsonObject o = new JsonObject();
        o.addProperty("sum", Json.integer(conf, "luckyPersons", 1));
        o.add("list", prizes);
        JsonObject proof = playland(st).proofs.get(req.user.uid);
        o.addProperty("uploadable", won(st, req.user.uid) && proof == null);
        // the winner's own record once the proof is uploaded
        o.add("lastest", proof == null ? null : Reply.obj("account", Json.str(proof, "facebook", "")));
        o.addProperty("deadline", partyOpen(st));
        return Reply.ok(o);
    }

    private static Object uploadProof(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        if (partyState(req.state) < 4 || !won(req.state, req.user.uid)) {
            return Reply.ok(false);
        }
        playland(req.state).proofs.put(req.user.uid, req.jsonObject());
        return Reply.ok(true);
    }

    /** A rewarded ad watched: one more time, while ad tasks remain today. */
    private static Object inspire(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        if (partyState(st) != 2 || partyTaskRemain(st, req.user) <= 0) {
            return Reply.ok(false);
        }
        playland(st).inspired.merge(req.user.uid + "|" + epochDay(st), 1, Integer::sum);
        return Reply.ok(true);
    }
}
