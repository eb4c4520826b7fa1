// Stands in for the app's backend (see BackendServer): the one-to-one chat endpoints (switches, server history, delete history, translate).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The endpoints ChatActivity and MessageHistory call besides those of {@link ChatListRoutes}
 * (online status, unmatch). A chat's history is the C2C conversation kept by {@link ImRoutes}.
 * <ul>
 * <li>GET /v1/sns/switches: SwitchPairResult list, the seed's "featureSwitches" ({funcSwitch, status 1 on
 * / 0 off, config}); the app reads googleTranslate to offer translation in the chat.</li>
 * <li>GET /v1/user/func/show/{targetUid}: ChatSwitchResponse {gift, voice, game}, "0" open, "1"
 * closed. Gifts are open towards any other user; voice calls need the two to be IM friends (a match
 * or a temporary chat); games need a match (group "formal").</li>
 * <li>GET /v1/chatmsg/{uid}/detail/{fuid}?startTime&endTime (s, 0 = unbounded): the messages of
 * the conversation still visible to uid, oldest first, as FireBaseMessage {msgId, msgType, msg,
 * fromId, toUid, time, isRead, timMsgRandom}: Text 1 (msg the text), Image 4 (the original's url),
 * Sound 6 (ChatMsgVoice JSON {url, length}), Custom: the msgType and msg of the JSON it carries. Left out
 * are the voice and game room messages (6xx, 8xx): the app takes them as they arrive and lists them only
 * from the IM history, where its converter turns them into prompts or hides them.</li>
 * <li>DELETE /v1/chatmsg/{uid}/{fuid}?friendType: deletes the whole conversation for uid only.</li>
 * <li>POST /v2/chatmsg/{uid}/translate {text, target}: d = {text, origin "g"}. Words are looked up
 * in the seed's "chatDictionary" (per language code a list of words, equal index = same meaning)
 * and replaced by the target language's word; other words and the punctuation stay.</li>
 * </ul>
 */
public final class ChatRoutes {
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    private ChatRoutes() {
    }

    public static void register(BackendServer s) {
        s.route("GET", "/v1/sns/switches", ChatRoutes::featureSwitches);
        s.route("GET", "/v1/user/func/show/{targetUid}", ChatRoutes::switches);
        s.route("GET", "/v1/chatmsg/{uid}/detail/{fuid}", ChatRoutes::detail);
        s.route("DELETE", "/v1/chatmsg/{uid}/{fuid}", ChatRoutes::deleteHistory);
        s.route("POST", "/v2/chatmsg/{uid}/translate", ChatRoutes::translate);
    }

    private static Reply checkOwner(Req req) {
        return req.user.uid.equals(req.param("uid")) ? null : Reply.badParam("uid is not the signing user");
    }

    private static Object featureSwitches(Req req) {
        return Reply.ok(Json.array(req.state.seed(), "featureSwitches").deepCopy());
    }

    private static Object switches(Req req) {
        String target = req.param("targetUid");
        if (req.state.user(target) == null) {
            return Reply.fail(Reply.NOT_FOUND, "no such user: " + target);
        }
        Map<String, ImRoutes.Friend> mine = ImRoutes.im(req.state).friends.get(req.user.uid);
        ImRoutes.Friend friend = mine == null ? null : mine.get(target);
        boolean matched = friend != null && friend.groupNames.contains("formal");
        JsonObject o = new JsonObject();
        o.addProperty("gift", open(!target.equals(req.user.uid)));
        o.addProperty("voice", open(friend != null));
        o.addProperty("game", open(matched));
        return Reply.ok(o);
    }

    private static String open(boolean open) {
        return open ? "0" : "1";
    }

    private static boolean between(ImRoutes.Msg m, String a, String b) {
        return (m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a));
    }

    private static Object detail(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        String me = req.user.uid;
        String peer = req.param("fuid");
        long start = req.queryLong("startTime", 0);
        long end = req.queryLong("endTime", 0);
        ImRoutes.Im im = ImRoutes.im(req.state);
        Long read = im.readSeq.get(me + "|" + peer);
        JsonArray out = new JsonArray();
        for (ImRoutes.Msg m : im.messages) {
            if (!between(m, me, peer) || m.deletedFor.contains(me) || m.elems.size() == 0
                    || (start > 0 && m.time < start) || (end > 0 && m.time > end)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("msgId", m.msgId);
            if (!content(m.elems.get(0).getAsJsonObject(), o)) {
                continue;
            }
            o.addProperty("fromId", m.from);
            o.addProperty("toUid", m.to);
            o.addProperty("time", m.time);
            o.addProperty("isRead", m.from.equals(me) || (read != null && m.seq <= read) ? 1 : 0);
            o.addProperty("timMsgRandom", String.valueOf(m.rand));
            out.add(o);
        }
        return Reply.ok(out);
    }

    /** Puts msgType and msg of an IM element into o; false for an element the chat does not show. */
    private static boolean content(JsonObject elem, JsonObject o) {
        String type = Json.str(elem, "type", "");
        switch (type) {
            case "Text":
                o.addProperty("msgType", 1);
                o.addProperty("msg", Json.str(elem, "text", ""));
                return true;
            case "Image":
                String url = "";
                for (JsonElement image : Json.array(elem, "images")) {
                    if ("Original".equals(Json.str(image.getAsJsonObject(), "type", ""))) {
                        url = Json.str(image.getAsJsonObject(), "url", "");
                    }
                }
                o.addProperty("msgType", 4);
                o.addProperty("msg", url);
                return true;
            case "Sound":
                o.addProperty("msgType", 6);
                o.addProperty("msg", Reply.obj("url", Json.str(elem, "url", ""),
                        "length", Json.num(elem, "duration", 0)).toString());
                return true;
            case "Custom":
                try {
                    byte[] data = Base64.getDecoder().decode(Json.str(elem, "data", ""));
                    JsonObject carried = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                    int msgType = Json.integer(carried, "msgType", -1);
                    if (msgType / 100 == 6 || msgType / 100 == 8) {
                        return false;
                    }
                    o.addProperty("msgType", msgType);
                    o.addProperty("msg", Json.str(carried, "msg", Json.str(carried, "body", "")));
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            default:
                return false;
        }
    }

    private static Object deleteHistory(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        String me = req.user.uid;
        String peer = req.param("fuid");
        int deleted = 0;
        for (ImRoutes.Msg m : ImRoutes.im(req.state).messages) {
            if (between(m, me, peer) && m.deletedFor.add(me)) {
                deleted++;
            }
        }
        return Reply.ok(String.valueOf(deleted));
    }

    private static Object translate(Req req) {
        Reply refused = checkOwner(req);
        if (refused != null) {
            return refused;
        }
        JsonObject body = req.jsonObject();
        String text = Json.str(body, "text", "");
        String target = Json.str(body, "target", "en").toLowerCase(Locale.ROOT);
        JsonObject dictionary = Json.object(req.state.seed(), "chatDictionary");
        if (dictionary == null) {
            dictionary = new JsonObject();
        }
        JsonArray targetWords = Json.array(dictionary, target);
        if (text.isEmpty() || targetWords.size() == 0) {
            return Reply.badParam("nothing to translate into " + target);
        }
        StringBuffer out = new StringBuffer();
        Matcher words = WORD.matcher(text);
        while (words.find()) {
            String word = words.group();
            String translated = word;
            int index = indexOf(dictionary, word.toLowerCase(Locale.ROOT));
            if (index >= 0 && index < targetWords.size()) {
                translated = targetWords.get(index).getAsString();
                if (Character.isUpperCase(word.charAt(0))) {
                    translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
                }
            }
            words.appendReplacement(out, Matcher.quoteReplacement(translated));
        }
        words.appendTail(out);
        return Reply.ok(Reply.obj("text", out.toString(), "origin", "g"));
    }

    /** The word's index in the first language list of the dictionary holding it, else -1. */
    private static int indexOf(JsonObject dictionary, String word) {
        for (Map.Entry<String, JsonElement> language : dictionary.entrySet()) {
            JsonArray list = language.getValue().getAsJsonArray();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAsString().equalsIgnoreCase(word)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
