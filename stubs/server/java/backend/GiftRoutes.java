// Stands in for the app's backend (see BackendServer): gifts, gold coins, tasks and sign-in, VIP by coins, subscriptions (unpaid), who liked me.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints of ChallengeApiService for gifts and coins. Catalogs come from seed.json: "gifts"
 * (GiftBean, goodsType 4), "coinPackages" (GiftBean, goodsType 5, goodsNo = Play SKU), "goldGoods"
 * (GoldGoods with their VIPGoods), "goldTasks" (GoldTask), "goldTaskInfo" (GoldTaskInfo),
 * "signInRewards" (the seven daily rewards), "subscriptionGoods" (SubGoodsResponse), "seedLikes"
 * ([from, to] pairs).
 * <ul>
 * <li>A gift costs the sender its price in coins (code {@link #NOT_ENOUGH_COINS} when short) and is
 * kept as a {@link Sent} record: the receiver's received gifts and the rank lists read them
 * ({@link #sentGifts}). A gift sent outside chat to someone who is not a match waits 24 h in the
 * receiver's stranger-gift inbox until liked or ignored.</li>
 * <li>Party tickets (PlaylandRoutes' party.ticket) are free gifts: the gift list asked for the party
 * (storyAct) offers one while the party takes tickets, and each sent takes one of the day's party times.</li>
 * <li>Sign-in: once a day; the streak goes on when the last sign-in was yesterday (day 8 starts
 * again at 1), else starts at 1; day n pays signInRewards[n-1].</li>
 * <li>Tasks: a task's progress today (gifts sent for SEND_GIFT) reaching its total credits its reward
 * once that day (the app has nothing to claim it with).</li>
 * <li>VIP: only by redeeming coins (coin/consume): the status then reports type 1 until the
 * period ends. No Play purchase can be verified here, so subscription/callback fails and the
 * buy calls answer false.</li>
 * <li>Likes, dislikes and matches are MatchRoutes' (user.ext "match.*"). Who liked me lists the
 * likers not yet answered, masked unless I am VIP or paid the WHO_LIKE_ME price to unlock one; the
 * liked counts count those likers by gender (unread) and all who like me (total).
 * Liking the sender of stranger gifts matches the two, the gift counting as the sender's like.</li>
 * </ul>
 */
public final class GiftRoutes {
    /** Coins short for a gift (the app opens the recharge prompt on it). */
    public static final int NOT_ENOUGH_COINS = 8005;

    private static final long DAY_SECONDS = 24 * 3600;

    private GiftRoutes() {
    }

    /** One gift sent: who to whom, which, for how many coins, when (ms), and from where. */
    public static final class Sent {
        public final String from;
        public final String to;
        public final String goodsNo;
        public final int price;
        public final long time;
        public final String orderId;
        public final String comment;
        /** True when sent in a chat (a custom IM message carries it). */
        public final boolean chat;

        Sent(String from, String to, String goodsNo, int price, long time, String orderId, String comment, boolean chat) {
            this.from = from;
            this.to = to;
            this.goodsNo = goodsNo;
            this.price = price;
            this.time = time;
            this.orderId = orderId;
            this.comment = comment;
            this.chat = chat;
        }
    }

    /** A user's sign-in streak. */
    public static final class SignIn {
        /** Epoch day of the last sign-in, -1 before the first. */
        public long lastDay = -1;
        /** Days in the current streak (1..7). */
        public int count;
        /** Sign-ins in all. */
        public int total;
    }

    /** The area's state (State.ext "gifts"). */
    public static final class Gifts {
        public final List<Sent> sent = new ArrayList<>();
        /** Stranger gifts answered (liked or ignored): "receiver|sender". */
        public final Set<String> answered = new LinkedHashSet<>();
        public final Map<String, SignIn> signIns = new LinkedHashMap<>();
        /** uid -> likers unlocked with coins. */
        public final Map<String, Set<String>> unlocked = new LinkedHashMap<>();
        /** uid -> end of VIP bought with coins (ms). */
        public final Map<String, Long> vipUntil = new LinkedHashMap<>();
        /** Task rewards credited: "uid|taskNo|epochDay". */
        public final Set<String> credited = new LinkedHashSet<>();
    }

    public static void register(BackendServer s) {
        synchronized (s.state()) {
            for (JsonElement e : s.state().seedArray("seedLikes")) {
                JsonArray pair = e.getAsJsonArray();
                User from = s.state().user(pair.get(0).getAsString());
                if (from != null) {
                    MatchRoutes.Like like = new MatchRoutes.Like();
                    like.time = s.state().now();
                    MatchRoutes.likes(from).put(pair.get(1).getAsString(), like);
                }
            }
        }
        // gifts
        s.route("GET", "/v1/user/{uid}/giftlist", GiftRoutes::giftList);
        s.route("GET", "/v1/user/{uid}/hot/giftlist", GiftRoutes::hotGifts);
        s.route("GET", "/v1/chatmsg/{uid}/gift/{fuid}", GiftRoutes::sendChatGift);
        s.route("POST", "/v1/user/{uid}/send/gift/{fuid}", GiftRoutes::sendGift);
        s.route("POST", "/v1/activity/{uid}/send/gift/{fuid}", GiftRoutes::sendTicket);
        s.route("GET", "/v1/user/{uid}/gifts/{targetUid}", GiftRoutes::receivedGifts);
        s.route("GET", "/v1/user/{uid}/source/gifts", GiftRoutes::strangerGifts);
        s.route("GET", "/v1/sns/{uid}/gift/like/{fuid}", req -> answerGift(req, true));
        s.route("GET", "/v1/sns/{uid}/gift/dislike/{fuid}", req -> answerGift(req, false));
        s.route("GET", "/v1/friends/{uid}/match/{fuid}", GiftRoutes::checkMatch);
        // coins, tasks, sign-in
        s.route("GET", "/v1/user/{uid}/coin/num", GiftRoutes::coins);
        s.route("GET", "/v1/user/{uid}/tasks", GiftRoutes::tasks);
        s.route("GET", "/v1/user/{uid}/tasks/additional", GiftRoutes::taskInfo);
        s.route("GET", "/v1/user/{uid}/goods", GiftRoutes::goods);
        s.route("POST", "/v1/user/{uid}/signin", GiftRoutes::signIn);
        s.route("POST", "/v1/user/{uid}/coin/consume", GiftRoutes::consume);
        s.route("POST", "/v1/user/{uid}/coin/consume/wholikeme", GiftRoutes::consumeWhoLikedMe);
        // purchases and subscriptions: nothing can be verified here
        s.route("POST", "/v1/user/{uid}/buy/coinbag", req -> Reply.ok(false));
        s.route("GET", "/v1/user/{uid}/buy/superLike", req -> Reply.ok(false));
        s.route("GET", "/v1/user/{uid}/buy/rewind", req -> Reply.ok(false));
        s.route("POST", "/v1/user/{uid}/subscription/callback",
                req -> Reply.badParam("purchase could not be verified"));
        s.route("GET", "/v1/user/{uid}/subscription/status", GiftRoutes::subscriptionStatus);
        s.route("GET", "/v1/user/{uid}/subscription/discount", GiftRoutes::discount);
        s.route("GET", "/v1/user/subscription/goods", req -> Reply.ok(req.state.seedArray("subscriptionGoods")));
        // who liked me
        s.route("GET", "/v1/sns/{uid}/liked/users", GiftRoutes::likedUsers);
        s.route("GET", "/v1/sns/{uid}/likednum", GiftRoutes::likedCounts);
        s.route("GET", "/v1/sns/{uid}/total/likednum", GiftRoutes::totalLiked);
    }

    public static Gifts gifts(State st) {
        return st.ext("gifts", Gifts::new);
    }

    /** The gifts sent so far, oldest first (a copy; the rank lists read it). */
    public static List<Sent> sentGifts(State st) {
        synchronized (st) {
            return new ArrayList<>(gifts(st).sent);
        }
    }

    // ---- gifts ----

    private static JsonObject catalogGift(State st, String goodsNo) {
        for (JsonElement e : st.seedArray("gifts")) {
            if (goodsNo != null && goodsNo.equals(Json.str(e.getAsJsonObject(), "goodsNo", null))) {
                return e.getAsJsonObject().deepCopy();
            }
        }
        JsonObject ticket = PlaylandRoutes.ticketGift(st);
        return ticket != null && Json.str(ticket, "goodsNo", "").equals(goodsNo) ? ticket : null;
    }

    /** goodsType 5: the coin packages (Play SKUs); otherwise the gifts, and the party's ticket while the party asked for (storyAct) takes tickets. */
    private static Object giftList(Req req) {
        boolean coins = req.queryInt("goodsType", 4) == 5;
        JsonArray list = req.state.seedArray(coins ? "coinPackages" : "gifts").deepCopy();
        JsonObject ticket = PlaylandRoutes.ticketGift(req.state);
        if (!coins && ticket != null && req.query("storyAct", "").equals(String.valueOf(PlaylandRoutes.partyId(req.state)))
                && PlaylandRoutes.partyState(req.state) == 2) {
            list.add(ticket);
        }
        return Reply.ok(list);
    }

    /** Gifts by how often they were sent, the ones tagged hot first among equals. */
    private static Object hotGifts(Req req) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : req.state.seedArray("gifts")) {
            list.add(e.getAsJsonObject().deepCopy());
        }
        Map<String, Integer> times = new LinkedHashMap<>();
        for (Sent s : gifts(req.state).sent) {
            times.merge(s.goodsNo, 1, Integer::sum);
        }
        list.sort((a, b) -> {
            int ta = times.getOrDefault(Json.str(a, "goodsNo", ""), 0);
            int tb = times.getOrDefault(Json.str(b, "goodsNo", ""), 0);
            if (ta != tb) {
                return tb - ta;
            }
            return (Json.integer(b, "tag", 0) == 1 ? 1 : 0) - (Json.integer(a, "tag", 0) == 1 ? 1 : 0);
        });
        return Reply.ok(list);
    }

    /** Takes the gift's price from the sender and records it; null reply when it can't. */
    private static Reply pay(Req req, JsonObject gift, String to, String orderId, String comment, boolean chat) {
        if (gift == null) {
            return Reply.badParam("no such gift");
        }
        if (req.state.user(to) == null || to.equals(req.user.uid)) {
            return Reply.badParam("no such receiver");
        }
        int price = Json.integer(gift, "price", 0);
        if (req.user.coins < price) {
            return Reply.fail(NOT_ENOUGH_COINS, "not enough coins");
        }
        req.user.coins -= price;
        gifts(req.state).sent.add(new Sent(req.user.uid, to, Json.str(gift, "goodsNo", ""), price, req.state.now(),
                orderId, comment, chat));
        creditTasks(req.state, req.user);
        coinsChanged(req.state, req.user, -price);
        return null;
    }

    /** GiftSelectorActivity in chat: answers the GiftBean the app then sends as an IM message. */
    private static Object sendChatGift(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        JsonObject gift = catalogGift(req.state, req.query("giftNo"));
        Reply fail = pay(req, gift, req.param("fuid"), req.query("orderId"), null, true);
        if (fail != null) {
            return fail;
        }
        gift.add("coupon", null);
        return Reply.ok(gift);
    }

    /** Outside chat (cards, profile, rank): body {goodsNo, orderId, lang, comment}; answers SendGift. */
    private static Object sendGift(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        JsonObject b = req.jsonObject();
        Object sent = send(req, catalogGift(req.state, Json.str(b, "goodsNo", null)), b, false);
        return sent instanceof JsonObject ? Reply.ok(sent) : sent;
    }

    /**
     * A party ticket: body {goodsNo, orderId, lang} from chat (the app then sends the IM message), or
     * with a comment from elsewhere; answers SendGift with the ticket's number as coupon and the party
     * times and ad tasks left.
     */
    private static Object sendTicket(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        State st = req.state;
        JsonObject b = req.jsonObject();
        if (!PlaylandRoutes.TICKET_GIFT.equals(Json.str(b, "goodsNo", null))) {
            return Reply.badParam("not the party's gift");
        }
        Reply refused = PlaylandRoutes.ticketRefused(st, req.user);
        if (refused != null) {
            return refused;
        }
        Object sent = send(req, catalogGift(st, PlaylandRoutes.TICKET_GIFT), b, !Json.has(b, "comment"));
        if (!(sent instanceof JsonObject)) {
            return sent;
        }
        JsonObject o = (JsonObject) sent;
        o.addProperty("coupon", PlaylandRoutes.ticketNumber((int) PlaylandRoutes.countTickets(st) - 1));
        o.addProperty("task", PlaylandRoutes.partyTaskRemain(st, req.user));
        o.addProperty("times", PlaylandRoutes.partyTimes(st, req.user));
        return Reply.ok(o);
    }

    /** Pays and records the gift: the SendGift answer, or the Reply refusing it. */
    private static Object send(Req req, JsonObject gift, JsonObject b, boolean chat) {
        String to = req.param("fuid");
        Reply fail = pay(req, gift, to, Json.str(b, "orderId", ""), Json.str(b, "comment", ""), chat);
        if (fail != null) {
            return fail;
        }
        User receiver = req.state.user(to);
        boolean matched = matched(req.state, req.user, receiver);
        if (!matched) {
            // a new gift from a stranger shows again even if an older one was answered
            gifts(req.state).answered.remove(to + "|" + req.user.uid);
        }
        JsonObject o = new JsonObject();
        o.addProperty("match", matched);
        o.add("coupon", null);
        o.addProperty("task", 0);
        o.addProperty("times", 0);
        o.add("giftMsg", gift);
        return o;
    }

    /** Matched (MatchRoutes), or friends in IM. */
    static boolean matched(State st, User a, User b) {
        Map<String, ImRoutes.Friend> fa = ImRoutes.im(st).friends.get(a.uid);
        return MatchRoutes.matches(a).containsKey(b.uid) || (fa != null && fa.containsKey(b.uid));
    }

    private static Object checkMatch(Req req) {
        User other = req.state.user(req.param("fuid"));
        if (other == null) {
            return Reply.badParam("no such user");
        }
        return Reply.ok(matched(req.state, req.user, other));
    }

    /** GiftBean per gift the target received: the catalog entry with num = how many. */
    private static Object receivedGifts(Req req) {
        String target = req.param("targetUid");
        if (req.state.user(target) == null) {
            return Reply.badParam("no such user");
        }
        Map<String, JsonObject> byGoods = new LinkedHashMap<>();
        for (Sent s : gifts(req.state).sent) {
            if (!s.to.equals(target)) {
                continue;
            }
            JsonObject g = byGoods.get(s.goodsNo);
            if (g == null) {
                g = catalogGift(req.state, s.goodsNo);
                if (g == null) {
                    continue;
                }
                g.addProperty("num", 0);
                byGoods.put(s.goodsNo, g);
            }
            g.addProperty("num", Json.integer(g, "num", 0) + 1);
        }
        return Reply.ok(new ArrayList<>(byGoods.values()));
    }

    /** StrangerUser per sender of unanswered gifts sent outside chat within 24 h, newest sender first. */
    private static Object strangerGifts(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        Gifts g = gifts(req.state);
        long now = req.state.now();
        Map<String, JsonObject> bySender = new LinkedHashMap<>();
        List<Sent> sent = g.sent;
        for (int i = sent.size() - 1; i >= 0; i--) {
            Sent s = sent.get(i);
            User from = req.state.user(s.from);
            if (s.chat || !s.to.equals(req.user.uid) || from == null
                    || g.answered.contains(s.to + "|" + s.from) || now - s.time >= DAY_SECONDS * 1000) {
                continue;
            }
            JsonObject u = bySender.get(s.from);
            if (u == null) {
                u = new JsonObject();
                u.addProperty("uid", from.uid);
                u.addProperty("userName", from.userName);
                u.addProperty("firstImg", from.firstImg());
                u.add("giftRecords", new JsonArray());
                // counts down from the newest gift
                u.addProperty("countdown", DAY_SECONDS - (now - s.time) / 1000);
                u.addProperty("totalTime", DAY_SECONDS);
                bySender.put(s.from, u);
            }
            JsonObject record = catalogGift(req.state, s.goodsNo);
            if (record != null) {
                record.addProperty("uid", s.from);
                record.addProperty("orderId", s.orderId);
                record.addProperty("comment", s.comment);
                u.getAsJsonArray("giftRecords").add(record);
            }
        }
        return Reply.ok(new ArrayList<>(bySender.values()));
    }

    /** Like or ignore the sender of stranger gifts; a like matches the two (the gift counts as the sender's like). */
    private static Object answerGift(Req req, boolean like) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User sender = req.state.user(req.param("fuid"));
        if (sender == null) {
            return Reply.badParam("no such user");
        }
        gifts(req.state).answered.add(req.user.uid + "|" + sender.uid);
        long now = req.state.now();
        if (like) {
            User[][] pairs = {{req.user, sender}, {sender, req.user}};
            for (User[] p : pairs) {
                MatchRoutes.likes(p[0]).computeIfAbsent(p[1].uid, k -> new MatchRoutes.Like()).time = now;
                MatchRoutes.matches(p[0]).putIfAbsent(p[1].uid, now);
                ImRoutes.putFriend(req.state, p[0].uid, p[1].uid, "AddSource_Type_formal", "formal");
            }
        } else {
            MatchRoutes.dislikes(req.user).put(sender.uid, now);
        }
        return Reply.ok(true);
    }

    // ---- coins, tasks, sign-in ----

    private static Object coins(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        return Reply.ok(Reply.obj("amount", req.user.coins));
    }

    /** The epoch day of the server's clock, in its time zone. */
    private static long today(State st) {
        return Instant.ofEpochMilli(st.now()).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    /** Seconds until the next local midnight. */
    private static long secondsToTomorrow() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.toLocalDate().plusDays(1).atStartOfDay();
        return next.atZone(ZoneId.systemDefault()).toEpochSecond() - now.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static int[] rewards(State st) {
        JsonArray a = st.seedArray("signInRewards");
        int[] r = new int[a.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = a.get(i).getAsInt();
        }
        return r;
    }

    private static SignIn signInOf(State st, User u) {
        return gifts(st).signIns.computeIfAbsent(u.uid, k -> new SignIn());
    }

    /** The streak day a sign-in today gives (the current day when already signed in today). */
    private static int streakDay(SignIn s, long today, int days) {
        if (s.lastDay == today) {
            return s.count;
        }
        return s.lastDay == today - 1 ? s.count % days + 1 : 1;
    }

    /** SignInModel. */
    private static Object signIn(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        int[] rewards = rewards(req.state);
        SignIn s = signInOf(req.state, req.user);
        long today = today(req.state);
        boolean duplicate = s.lastDay == today;
        int reward = 0;
        if (!duplicate) {
            s.count = streakDay(s, today, rewards.length);
            s.lastDay = today;
            s.total++;
            reward = rewards[s.count - 1];
            req.user.coins += reward;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ifFirst", s.total == 1 && !duplicate);
        o.addProperty("time", req.state.now());
        o.addProperty("gold", req.user.coins);
        o.addProperty("reward", reward);
        o.add("config", Json.GSON.toJsonTree(rewards));
        o.addProperty("ifDuplicate", duplicate);
        o.addProperty("taskNo", "SIGN_TASK");
        o.addProperty("id", s.total);
        o.addProperty("total", s.total);
        o.addProperty("count", s.count);
        o.addProperty("status", 1);
        o.addProperty("countdown", secondsToTomorrow());
        o.addProperty("isSignIn", true);
        return Reply.ok(o);
    }

    /** A task's progress today: signed in, gifts sent. */
    private static int taskCount(State st, User u, String taskNo, long today) {
        int count = 0;
        if ("SIGN_TASK".equals(taskNo)) {
            count = signInOf(st, u).lastDay == today ? 1 : 0;
        } else if ("SEND_GIFT".equals(taskNo)) {
            for (Sent s : gifts(st).sent) {
                if (s.from.equals(u.uid)
                        && Instant.ofEpochMilli(s.time).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay() == today) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Credits the reward of each task done today, once a day (the sign-in pays its own). */
    private static void creditTasks(State st, User u) {
        long today = today(st);
        for (JsonElement e : st.seedArray("goldTasks")) {
            JsonObject t = e.getAsJsonObject();
            String no = Json.str(t, "taskNo", "");
            if (!"SIGN_TASK".equals(no) && taskCount(st, u, no, today) >= Json.integer(t, "total", 1)
                    && gifts(st).credited.add(u.uid + "|" + no + "|" + today)) {
                u.coins += Json.integer(t, "reward", 0);
                coinsChanged(st, u, Json.integer(t, "reward", 0));
            }
        }
    }

    /**
     * Tells the user's app of a change of its coins made here, as a data push: 902 for coins given,
     * 903 for coins taken, body {coin: the coins changed, amount: the balance now}. Called after the
     * change, and after all changes of the request, so that each push holds the request's final balance
     * whatever order the app handles them in. The daily sign-in, whose reward the app adds itself, sends none.
     */
    static void coinsChanged(State st, User u, long change) {
        int msgType = change > 0 ? 902 : 903;
        st.queuePush(u.uid, msgType, Reply.obj("coin", Math.abs(change), "amount", u.coins), st.now(), "admin",
                "coins-" + u.uid + "-" + st.now() + "-" + msgType);
    }

    /** GoldTask list with progress from the state: signed in today, gifts sent today. */
    private static Object tasks(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        long today = today(req.state);
        int[] rewards = rewards(req.state);
        SignIn sign = signInOf(req.state, req.user);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : req.state.seedArray("goldTasks")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            String no = Json.str(t, "taskNo", "");
            int total = Json.integer(t, "total", 1);
            int count = taskCount(req.state, req.user, no, today);
            if ("SIGN_TASK".equals(no)) {
                int reward = rewards[streakDay(sign, today, rewards.length) - 1];
                t.addProperty("reward", reward);
                t.addProperty("showPrice", String.valueOf(reward));
            }
            t.addProperty("uid", req.user.uid);
            t.addProperty("count", Math.min(count, total));
            t.addProperty("status", count >= total ? 1 : 0);
            t.addProperty("countdown", secondsToTomorrow());
            out.add(t);
        }
        return Reply.ok(out);
    }

    /** GoldTaskInfo: the seed's rewards and prices, today's sign-in reward, refresh at midnight. */
    private static Object taskInfo(Req req) {
        JsonObject o = Json.object(req.state.seed(), "goldTaskInfo");
        o = o == null ? new JsonObject() : o.deepCopy();
        int[] rewards = rewards(req.state);
        SignIn sign = signInOf(req.state, req.user);
        long today = today(req.state);
        o.addProperty("SIGN_TASK", sign.lastDay == today ? "" : String.valueOf(rewards[streakDay(sign, today, rewards.length) - 1]));
        o.addProperty("refresh", secondsToTomorrow());
        return Reply.ok(o);
    }

    private static Object goods(Req req) {
        return Reply.ok(req.state.seedArray("goldGoods"));
    }

    private static JsonObject vipGoods(State st, String goodsNo) {
        for (JsonElement e : st.seedArray("goldGoods")) {
            for (JsonElement v : Json.array(e.getAsJsonObject(), "vips")) {
                if (goodsNo != null && goodsNo.equals(Json.str(v.getAsJsonObject(), "goodsNo", null))) {
                    return v.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject consumeResult(Req req, String goodsNo, int status, int price) {
        JsonObject o = new JsonObject();
        o.addProperty("goodsNo", goodsNo);
        o.addProperty("status", status);
        o.addProperty("price", price);
        o.addProperty("time", req.state.now() / 1000);
        return o;
    }

    /** Redeems coins for VIP goods: status 1 done, 2 not enough coins. */
    private static Object consume(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        String goodsNo = req.query("goodsNo");
        JsonObject vip = vipGoods(req.state, goodsNo);
        if (vip == null) {
            return Reply.badParam("no such goods");
        }
        int price = Json.integer(vip, "price", 0);
        if (req.user.coins < price) {
            return Reply.ok(consumeResult(req, goodsNo, 2, price));
        }
        req.user.coins -= price;
        coinsChanged(req.state, req.user, -price);
        Gifts g = gifts(req.state);
        long from = Math.max(req.state.now(), g.vipUntil.getOrDefault(req.user.uid, 0L));
        long days = Json.integer(vip, "num", 1) * periodDays(Json.str(vip, "period_code", "D"));
        g.vipUntil.put(req.user.uid, from + days * DAY_SECONDS * 1000);
        req.user.subType = 1;
        return Reply.ok(consumeResult(req, goodsNo, 1, price));
    }

    private static long periodDays(String code) {
        switch (code.toUpperCase()) {
            case "W":
                return 7;
            case "M":
                return 30;
            case "Y":
                return 365;
            default:
                return 1;
        }
    }

    /** Unlocks one liker's card: status 1 done, 2 not enough coins, 3 already unlocked. */
    private static Object consumeWhoLikedMe(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        String target = req.query("targetUid");
        User liker = req.state.user(target);
        if (liker == null || !MatchRoutes.likes(liker).containsKey(req.user.uid)) {
            return Reply.badParam("this user did not like you");
        }
        int price = Math.abs(Json.integer(Json.object(req.state.seed(), "goldTaskInfo"), "WHO_LIKE_ME", 0));
        Set<String> unlocked = gifts(req.state).unlocked.computeIfAbsent(req.user.uid, k -> new LinkedHashSet<>());
        if (unlocked.contains(target)) {
            return Reply.ok(consumeResult(req, "WHO_LIKE_ME", 3, 0));
        }
        if (req.user.coins < price) {
            return Reply.ok(consumeResult(req, "WHO_LIKE_ME", 2, price));
        }
        req.user.coins -= price;
        coinsChanged(req.state, req.user, -price);
        unlocked.add(target);
        return Reply.ok(consumeResult(req, "WHO_LIKE_ME", 1, price));
    }

    // ---- VIP and subscriptions ----

    /** Milliseconds of VIP left (0 when none); an ended VIP makes the user normal again. */
    private static long vipLeft(State st, User u) {
        long left = gifts(st).vipUntil.getOrDefault(u.uid, 0L) - st.now();
        if (left <= 0) {
            u.subType = 0;
            return 0;
        }
        return left;
    }

    /** UserIdentityResult: type 1 while VIP redeemed with coins lasts, else 0 (no purchase is ever verified). */
    private static Object subscriptionStatus(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        long seconds = vipLeft(req.state, req.user) / 1000;
        JsonObject o = new JsonObject();
        o.addProperty("type", seconds > 0 ? 1 : 0);
        o.addProperty("remainingTime", seconds / DAY_SECONDS);
        o.addProperty("remainingSecond", seconds);
        return Reply.ok(o);
    }

    /** VIPSalesBean: no sale runs here. */
    private static Object discount(Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("subscriptionType", "1");
        o.addProperty("freeShow", false);
        o.addProperty("freeCountdown", 0);
        o.add("subscriptions", new JsonArray());
        return Reply.ok(o);
    }

    // ---- who liked me ----

    /** The users who liked me and whom I have not answered (liked, disliked or matched), oldest first. */
    private static List<User> unanswered(State st, User me) {
        List<User> out = new ArrayList<>();
        for (User u : MatchRoutes.likedBy(st, me)) {
            if (!MatchRoutes.likes(me).containsKey(u.uid) && !MatchRoutes.dislikes(me).containsKey(u.uid)
                    && !MatchRoutes.matches(me).containsKey(u.uid)) {
                out.add(u);
            }
        }
        return out;
    }

    /** UserMatchModel per user who liked me and whom I have not answered, oldest first, pages of pageSize from page 1. */
    private static Object likedUsers(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        User me = req.user;
        boolean vip = vipLeft(req.state, me) > 0 || me.subType != 0;
        Set<String> unlocked = gifts(req.state).unlocked.getOrDefault(me.uid, new LinkedHashSet<>());
        List<JsonObject> all = new ArrayList<>();
        for (User u : unanswered(req.state, me)) {
            JsonObject o = MatchRoutes.card(req.state, u, me, me.longitude, me.latitude);
            o.addProperty("canSee", vip || unlocked.contains(u.uid) ? 1 : 0);
            all.add(o);
        }
        int page = Math.max(1, req.queryInt("page", 1));
        int size = Math.max(1, req.queryInt("pageSize", 20));
        int from = Math.min(all.size(), (page - 1) * size);
        return Reply.ok(new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
    }

    /** GenderCounts {male, female, other} of the users who liked me: unread=true those I have not answered (the likes list), else all. */
    private static Object likedCounts(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        boolean unread = Boolean.parseBoolean(req.query("unread", "false"));
        int[] counts = new int[3];
        for (User u : unread ? unanswered(req.state, req.user) : MatchRoutes.likedBy(req.state, req.user)) {
            counts[u.gender == 1 ? 0 : u.gender == 2 ? 1 : 2]++;
        }
        return Reply.ok(Reply.obj("male", counts[0], "female", counts[1], "other", counts[2]));
    }

    /** How many users like me, as a decimal string. */
    private static Object totalLiked(Req req) {
        if (!CoreRoutes.self(req, "uid")) {
            return Reply.tokenInvalid();
        }
        return Reply.ok(String.valueOf(MatchRoutes.likedBy(req.state, req.user).size()));
    }
}
