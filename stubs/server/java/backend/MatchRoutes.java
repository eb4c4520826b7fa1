// Stands in for the app's backend (see BackendServer): swipe cards (recommend, like, dislike, superlike, rewind), matches, statistics.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The card endpoints of ChallengeApiService. Per user it keeps (in {@link User#ext}):
 * <ul>
 * <li>"match.likes": uid liked -> {@link Like} (a super like is a like with {@code superLike});</li>
 * <li>"match.dislikes": uid disliked -> time;</li>
 * <li>"match.matches": uid matched -> time (the pair is also put in both IM friend lists);</li>
 * <li>"match.served": uids handed out as cards onto the app's current stack (each comes once onto it);</li>
 * <li>"match.filter": the filter (gender, ages, distance) of the last card request;</li>
 * <li>"match.afterEmpty": set while the last card request got an empty page;</li>
 * <li>"match.day": today's counters {@link Day}.</li>
 * </ul>
 * Quotas and prices are the seed's "match" section: free likes, super likes (VIP more) and rewinds
 * per day (UTC), the coin price of a super like and of a rewind. VIP (subType != 0) is not limited.
 * Codes: 1001 quota used up (d.ttl = seconds to the next day), 1003 profile lacks gender or
 * birthday, 1004 profile lacks a head image, 8005 not enough coins.
 */
public final class MatchRoutes {
    public static final int QUOTA = 1001, PROFILE_INCOMPLETE = 1003, NO_HEAD_IMAGE = 1004, NO_COINS = 8005;

    private MatchRoutes() {
    }

    /** A like given. */
    public static final class Like {
        public long time;
        public boolean superLike;
    }

    /** What a user used today (UTC day number). */
    public static final class Day {
        public long day;
        public int likes;
        public int superLikes;
        public int rewinds;
    }

    public static void register(BackendServer s) {
        s.route("GET", "/v1/sns/recommend", BackendServer.Auth.NONE, MatchRoutes::nearby);
        s.route("GET", "/v1/sns/{uid}/recommend", MatchRoutes::recommend);
        s.route("POST", "/v1/sns/{uid}/like/{fuid}", MatchRoutes::like);
        s.route("POST", "/v1/sns/{uid}/superlike/{fuid}", MatchRoutes::superLike);
        s.route("POST", "/v1/sns/{uid}/dislike/{fuid}", MatchRoutes::dislike);
        s.route("POST", "/v1/sns/{uid}/rewind/{fuid}", MatchRoutes::rewind);
        s.route("GET", "/v1/sns/{uid}/status/statistics", MatchRoutes::statistics);
    }

    // ---- state ----

    @SuppressWarnings("unchecked")
    public static Map<String, Like> likes(User u) {
        return (Map<String, Like>) u.ext.computeIfAbsent("match.likes", k -> new LinkedHashMap<String, Like>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Long> dislikes(User u) {
        return (Map<String, Long>) u.ext.computeIfAbsent("match.dislikes", k -> new LinkedHashMap<String, Long>());
    }

    @SuppressWarnings("unchecked")
    static Set<String> served(User u) {
        return (Set<String>) u.ext.computeIfAbsent("match.served", k -> new LinkedHashSet<String>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Long> matches(User u) {
        return (Map<String, Long>) u.ext.computeIfAbsent("match.matches", k -> new LinkedHashMap<String, Long>());
    }

    /** The users who like {@code u} (super likes included), oldest first. */
    public static List<User> likedBy(State st, User u) {
        List<User> out = new ArrayList<>();
        for (User other : st.users()) {
            if (other != u && likes(other).containsKey(u.uid)) {
                out.add(other);
            }
        }
        return out;
    }

    public static Day today(State st, User u) {
        long day = day(st.now());
        Day d = (Day) u.ext.get("match.day");
        if (d == null || d.day != day) {
            d = new Day();
            d.day = day;
            u.ext.put("match.day", d);
        }
        return d;
    }

    static long day(long millis) {
        return Math.floorDiv(millis, 86_400_000L);
    }

    /** Seconds to the next UTC day, when the daily quotas come back. */
    static long ttl(State st) {
        long now = st.now();
        return ((day(now) + 1) * 86_400_000L - now) / 1000;
    }

    static int conf(State st, String key, int def) {
        return (int) Json.num(Json.object(st.seed(), "match"), key, def);
    }

    static boolean vip(User u) {
        return u.subType != 0;
    }

    static int freeSuperLikes(State st, User u) {
        return vip(u) ? conf(st, "vipSuperLikesPerDay", 6) : conf(st, "superLikesPerDay", 1);
    }

    // ---- answers ----

    /** server.model LikeResult. */
    static JsonObject likeResult(int remain, int buyRemain, int limit, long ttl, boolean matched, long matchTime) {
        JsonObject o = new JsonObject();
        o.addProperty("remain", remain);
        o.addProperty("buyRemain", buyRemain);
        o.addProperty("limit", limit);
        o.addProperty("ttl", ttl);
        o.addProperty("isMatched", matched);
        o.addProperty("matchTimestamp", matchTime);
        return o;
    }

    static int likesLeft(State st, User u) {
        int limit = conf(st, "likesPerDay", 100);
        return vip(u) ? limit : Math.max(0, limit - today(st, u).likes);
    }

    /** user.UserMatchModel of {@code u} as {@code viewer} sees it on a card. */
    static JsonObject card(State st, User u, User viewer, double lon, double lat) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("userName", u.userName);
        o.addProperty("gender", u.gender);
        o.addProperty("birthTime", u.birthTime);
        o.addProperty("age", u.age());
        o.addProperty("userType", 1);
        o.addProperty("headImg", u.firstImg());
        o.addProperty("avatar", u.firstImg());
        o.addProperty("headImgNum", Math.max(u.heads.size(), u.firstImg().isEmpty() ? 0 : 1));
        o.addProperty("description", u.description);
        o.addProperty("location", u.location);
        o.addProperty("subType", u.subType);
        long now = st.now();
        o.addProperty("online", u.online(now));
        o.addProperty("onlineState", u.online(now) ? 1 : 0);
        o.addProperty("afterLastActTime", Math.max(0, (now - u.lastActive) / 1000));
        o.addProperty("distance", distance(lon, lat, u.longitude, u.latitude));
        int likeState = 0;
        if (viewer != null && likes(u).containsKey(viewer.uid)) {
            likeState = likes(u).get(viewer.uid).superLike ? 2 : 1;
        }
        o.addProperty("likeState", likeState);
        return o;
    }

    /** Metres between two points, -1 when either is unknown (0, 0). */
    static int distance(double lon1, double lat1, double lon2, double lat2) {
        if ((lon1 == 0 && lat1 == 0) || (lon2 == 0 && lat2 == 0)) {
            return -1;
        }
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return (int) Math.round(6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    static double coord(Req req, String key, double def) {
        try {
            String v = req.query(key);
            return v == null ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean shown(User u) {
        return !u.settings.hideMe && u.settings.pauseAccount == 0;
    }

    static List<JsonObject> page(List<JsonObject> all, Req req) {
        int page = Math.max(0, req.queryInt("page", 0));
        int size = pageSize(req);
        int from = Math.min(all.size(), page * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** The cards a page holds: pageSize, 10 when not given. */
    private static int pageSize(Req req) {
        return Math.max(1, req.queryInt("pageSize", 10));
    }

    // ---- recommend ----

    /** Without a signed-in user: everyone shown, by page. */
    private static Object nearby(Req req) {
        double lon = coord(req, "longitude", 0), lat = coord(req, "latitude", 0);
        List<JsonObject> all = new ArrayList<>();
        for (User u : req.state.users()) {
            if (shown(u)) {
                all.add(card(req.state, u, null, lon, lat));
            }
        }
        return Reply.ok(page(all, req));
    }

    /**
     * The next pageSize others not yet handed out onto the app's current stack (so none comes twice
     * onto it, whatever page the app asks for) nor swiped or matched, within the gender and age filter.
     * The app asks for page 0 when it starts a new stack (at its start, and when it clears its cards)
     * and again after an empty page while cards stay on its stack. So page 0 begins a new stack, and
     * the cards handed out but never swiped come again, unless it follows an empty page in the same
     * start of the app (its IM login, once at each start, ends that); a changed filter begins one too.
     */
    private static Object recommend(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User me = req.user;
        double lon = coord(req, "longitude", me.longitude), lat = coord(req, "latitude", me.latitude);
        int gender = req.queryInt("gender", 0);
        int startAge = req.queryInt("startAge", -1), endAge = req.queryInt("endAge", -1);
        String filter = gender + "/" + startAge + "/" + endAge + "/" + req.queryInt("distance", -1);
        boolean afterEmpty = me.ext.containsKey("match.afterEmpty");
        if (!filter.equals(me.ext.put("match.filter", filter)) || (req.queryInt("page", 0) == 0 && !afterEmpty)) {
            served(me).clear();
        }
        int size = pageSize(req);
        List<JsonObject> all = new ArrayList<>();
        for (User u : req.state.users()) {
            if (u == me || !shown(u) || likes(me).containsKey(u.uid) || dislikes(me).containsKey(u.uid)
                    || matches(me).containsKey(u.uid) || served(me).contains(u.uid)) {
                continue;
            }
            if (gender != 0 && u.gender != gender) {
                continue;
            }
            int age = u.age();
            if (age > 0 && ((startAge > 0 && age < startAge) || (endAge > 0 && age > endAge))) {
                continue;
            }
            if (all.size() < size) {
                all.add(card(req.state, u, me, lon, lat));
                served(me).add(u.uid);
            }
        }
        if (all.isEmpty()) {
            me.ext.put("match.afterEmpty", Boolean.TRUE);
        } else {
            me.ext.remove("match.afterEmpty");
        }
        return Reply.ok(all);
    }

    // ---- like, superlike, dislike ----

    /** The checks before a like or super like; null when it may go on. */
    private static Reply check(Req req, User target) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        if (target == null || target == req.user) {
            return Reply.badParam("no such user");
        }
        User me = req.user;
        if (me.gender == 0 || (me.birthTime == Long.MIN_VALUE && me.age <= 0)) {
            return Reply.of(PROFILE_INCOMPLETE, null, "complete gender and birthday first");
        }
        if (me.firstImg() == null || me.firstImg().isEmpty()) {
            return Reply.of(NO_HEAD_IMAGE, null, "upload a head image first");
        }
        return null;
    }

    private static Object like(Req req) {
        User target = req.state.user(req.param("fuid"));
        Reply refused = check(req, target);
        if (refused != null) {
            return refused;
        }
        User me = req.user;
        State st = req.state;
        int limit = conf(st, "likesPerDay", 100);
        boolean counted = !likes(me).containsKey(target.uid);
        if (counted && !vip(me) && likesLeft(st, me) <= 0) {
            return Reply.of(QUOTA, likeResult(0, 0, limit, ttl(st), false, -1), "likes used up today");
        }
        if (counted && !vip(me)) {
            today(st, me).likes++;
        }
        return Reply.ok(recordLike(st, me, target, false, likesLeft(st, me), 0, limit));
    }

    private static Object superLike(Req req) {
        User target = req.state.user(req.param("fuid"));
        Reply refused = check(req, target);
        if (refused != null) {
            return refused;
        }
        User me = req.user;
        State st = req.state;
        Day day = today(st, me);
        int free = freeSuperLikes(st, me);
        if (!vip(me)) {
            if (day.superLikes >= free) {
                if (req.queryInt("useCoin", 0) != 1) {
                    return Reply.of(QUOTA, likeResult(0, 0, free, ttl(st), false, -1), "super likes used up today");
                }
                int price = conf(st, "superLikeCoins", 50);
                if (me.coins < price) {
                    return Reply.of(NO_COINS, likeResult(0, 0, free, ttl(st), false, -1), "not enough coins");
                }
                me.coins -= price;
                GiftRoutes.coinsChanged(st, me, -price);
            } else {
                day.superLikes++;
            }
        } else {
            day.superLikes++;
        }
        return Reply.ok(recordLike(st, me, target, true, Math.max(0, free - day.superLikes), 0, free));
    }

    /** Stores the like; a like back makes a match, friends both ways and a push to the other. */
    private static JsonObject recordLike(State st, User me, User target, boolean superLike, int remain, int buyRemain, int limit) {
        long now = st.now();
        dislikes(me).remove(target.uid);
        Like like = likes(me).get(target.uid);
        if (like == null) {
            like = new Like();
            likes(me).put(target.uid, like);
        }
        like.time = now;
        like.superLike = like.superLike || superLike;
        Like back = likes(target).get(me.uid);
        if (back != null) {
            Long when = matches(me).get(target.uid);
            if (when == null) {
                when = now;
                matches(me).put(target.uid, when);
                matches(target).put(me.uid, when);
                ImRoutes.putFriend(st, me.uid, target.uid, "AddSource_Type_formal", "formal");
                ImRoutes.setFriendCustom(st, me.uid, target.uid, "Tostatus", back.superLike ? "3" : "1");
                ImRoutes.putFriend(st, target.uid, me.uid, "AddSource_Type_formal", "formal");
                ImRoutes.setFriendCustom(st, target.uid, me.uid, "Tostatus", like.superLike ? "3" : "1");
                push(st, me, target, 3);
            }
            return likeResult(remain, buyRemain, limit, ttl(st), true, when / 1000);
        }
        push(st, me, target, superLike ? 2 : 5);
        return likeResult(remain, buyRemain, limit, ttl(st), false, -1);
    }

    /** A data message for the other user's device: 3 matched, 2 super liked, 5 liked. */
    private static void push(State st, User from, User to, int msgType) {
        JsonObject body = Reply.obj("uid", from.uid, "userName", from.userName, "headImg", from.firstImg(),
                "gender", from.gender);
        st.queuePush(to.uid, msgType, body, st.now(), from.uid, from.uid + "-" + to.uid + "-" + st.now() + "-" + msgType);
    }

    private static Object dislike(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User me = req.user;
        User target = req.state.user(req.param("fuid"));
        if (target == null || target == me) {
            return Reply.badParam("no such user");
        }
        if (!matches(me).containsKey(target.uid)) {
            likes(me).remove(target.uid);
        }
        dislikes(me).put(target.uid, req.state.now());
        return Reply.ok(likeResult(likesLeft(req.state, me), 0, conf(req.state, "likesPerDay", 100), ttl(req.state), false, -1));
    }

    // ---- rewind ----

    /** Takes back the last like (type 1) or dislike (type 2) of fuid; one free a day, or coins. */
    private static Object rewind(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User me = req.user;
        State st = req.state;
        String fuid = req.param("fuid");
        int type = req.queryInt("type", 0);
        boolean liked = likes(me).containsKey(fuid) && !matches(me).containsKey(fuid);
        if (!(type == 1 && liked) && !(type == 2 && dislikes(me).containsKey(fuid))) {
            return Reply.badParam("nothing to rewind");
        }
        int free = conf(st, "rewindsPerDay", 1);
        Day day = today(st, me);
        if (!vip(me)) {
            if (day.rewinds >= free) {
                if (req.queryInt("useCoin", 0) != 1) {
                    return Reply.of(QUOTA, likeResult(0, 0, free, ttl(st), false, -1), "rewinds used up today");
                }
                int price = conf(st, "rewindCoins", 20);
                if (me.coins < price) {
                    return Reply.of(NO_COINS, likeResult(0, 0, free, ttl(st), false, -1), "not enough coins");
                }
                me.coins -= price;
                GiftRoutes.coinsChanged(st, me, -price);
            } else {
                day.rewinds++;
            }
        }
        if (type == 1) {
            likes(me).remove(fuid);
        } else {
            dislikes(me).remove(fuid);
        }
        return Reply.ok(likeResult(Math.max(0, free - day.rewinds), 0, free, ttl(st), false, -1));
    }

    // ---- statistics ----

    /** server.model.ChallengeInitResult: today's quotas left and the totals. */
    private static Object statistics(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User me = req.user;
        State st = req.state;
        Day day = today(st, me);
        int beLiked = 0, beSuperLiked = 0;
        for (User other : likedBy(st, me)) {
            beLiked++;
            if (likes(other).get(me.uid).superLike) {
                beSuperLiked++;
            }
        }
        int sentSuper = 0;
        for (Like l : likes(me).values()) {
            if (l.superLike) {
                sentSuper++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("currentTime", st.now() / 1000);
        o.addProperty("ttl", ttl(st));
        o.addProperty("likeNum", likesLeft(st, me));
        o.addProperty("matchNum", matches(me).size());
        o.addProperty("superLikeNum", Math.max(0, freeSuperLikes(st, me) - day.superLikes));
        o.addProperty("cancelNum", Math.max(0, conf(st, "rewindsPerDay", 1) - day.rewinds));
        o.addProperty("buyLikeNum", 0);
        o.addProperty("buySuperLikeNum", 0);
        o.addProperty("buyCancelNum", 0);
        o.addProperty("beLikedNum", beLiked);
        o.addProperty("beSuperLikedNum", beSuperLiked);
        o.addProperty("headIllegal", false);
        o.addProperty("sentSuperLIkedNum", sentSuper);
        o.addProperty("activity2019Times", PlaylandRoutes.partyTimes(st, me));
        o.addProperty("activity2019TaskRemain", PlaylandRoutes.partyTaskRemain(st, me));
        return Reply.ok(o);
    }
}
