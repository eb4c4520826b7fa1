// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.imsdk.ext.message.TIMMessageLocator;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * A C2C message. A new one gets a local msgId and random; sending replaces them with the
 * server's (unique on the server), the server's time in seconds and status SendSucc.
 * Wire form (the /im endpoints): {msgId, seq, rand, time, from, to, isRead, elems: [
 * {type:"Text", text} | {type:"Image", uuid, images:[{type, url, uuid, width, height}]} |
 * {type:"Sound", uuid, url, duration} | {type:"Custom", data: base64}]}.
 */
public class TIMMessage {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<TIMElem> elems = new ArrayList<>();
    String msgId;
    long rand;
    /** Server sequence; 0 until sent. */
    long seq;
    private long timestamp;
    private String sender;
    String receiver;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    boolean self = true;
    boolean read = true;
    TIMConversation conversation;

    public TIMMessage() {
        msgId = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime());
        rand = RANDOM.nextInt() & 0xffffffffL;
        timestamp = System.currentTimeMillis() / 1000;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Seconds. */
    public long timestamp() {
        return timestamp;
    }

    public void addElement(TIMElem elem) {
        elems.add(elem);
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elems.size() ? elems.get(i) : null;
    }

    public int getElementCount() {
        return elems.size();
    }

    public String getMsgId() {
        return msgId;
    }

    public long getRand() {
        return rand;
    }

    public TIMMessageStatus status() {
        return status;
    }

    /** Sent by the login user. */
    public boolean isSelf() {
        return self;
    }

    /** A received message the login user has read (setReadMessage); own messages count as read. */
    public boolean isRead() {
        return read;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public TIMMessageLocator getMessageLocator() {
        return new TIMMessageLocator(seq, rand, timestamp, self);
    }

    /** Deletes the login user's copy (on the server too, once it was sent); status HasDeleted. */
    public boolean remove() {
        status = TIMMessageStatus.HasDeleted;
        if (seq > 0) {
            TIMManager.getInstance().removeMessage(this);
        }
        return true;
    }

    /** The request body of /im/send (files already uploaded). */
    JsonArray elemsJson() {
        JsonArray array = new JsonArray();
        for (TIMElem e : elems) {
            JsonObject o = new JsonObject();
            o.addProperty("type", e.getType().name());
            if (e instanceof TIMTextElem) {
                o.addProperty("text", ((TIMTextElem) e).getText());
            } else if (e instanceof TIMImageElem) {
                o.addProperty("uuid", ((TIMImageElem) e).uuid);
            } else if (e instanceof TIMSoundElem) {
                o.addProperty("uuid", ((TIMSoundElem) e).uuid);
                o.addProperty("duration", ((TIMSoundElem) e).getDuration());
            } else if (e instanceof TIMCustomElem) {
                o.addProperty("data", Base64.encodeToString(((TIMCustomElem) e).getData(), Base64.NO_WRAP));
            } else {
                continue;
            }
            array.add(o);
        }
        return array;
    }

    /** Takes what the server stored: ids, time, status, and the urls of uploaded files. */
    void applySent(JsonObject o) {
        msgId = str(o, "msgId");
        rand = o.get("rand").getAsLong();
        seq = o.get("seq").getAsLong();
        timestamp = o.get("time").getAsLong();
        status = TIMMessageStatus.SendSucc;
        JsonArray stored = o.getAsJsonArray("elems");
        for (int i = 0; i < elems.size() && i < stored.size(); i++) {
            TIMElem e = elems.get(i);
            JsonObject s = stored.get(i).getAsJsonObject();
            if (e instanceof TIMImageElem) {
                ((TIMImageElem) e).images = images(s);
            } else if (e instanceof TIMSoundElem) {
                ((TIMSoundElem) e).url = str(s, "url");
            }
        }
    }

    /** A message from the server, as the login user sees it. */
    static TIMMessage fromJson(JsonObject o, String loginUser) {
        TIMMessage m = new TIMMessage();
        m.msgId = str(o, "msgId");
        m.rand = o.get("rand").getAsLong();
        m.seq = o.get("seq").getAsLong();
        m.timestamp = o.get("time").getAsLong();
        m.sender = str(o, "from");
        m.receiver = str(o, "to");
        m.status = TIMMessageStatus.SendSucc;
        m.self = m.sender.equals(loginUser);
        m.read = m.self || o.get("isRead").getAsBoolean();
        for (JsonElement el : o.getAsJsonArray("elems")) {
            JsonObject s = el.getAsJsonObject();
            String type = str(s, "type");
            if ("Text".equals(type)) {
                TIMTextElem t = new TIMTextElem();
                t.setText(str(s, "text"));
                m.elems.add(t);
            } else if ("Image".equals(type)) {
                TIMImageElem image = new TIMImageElem();
                image.uuid = str(s, "uuid");
                image.images = images(s);
                m.elems.add(image);
            } else if ("Sound".equals(type)) {
                TIMSoundElem sound = new TIMSoundElem();
                sound.uuid = str(s, "uuid");
                sound.url = str(s, "url");
                sound.setDuration(s.get("duration").getAsLong());
                m.elems.add(sound);
            } else if ("Custom".equals(type)) {
                TIMCustomElem custom = new TIMCustomElem();
                custom.setData(Base64.decode(str(s, "data"), Base64.NO_WRAP));
                m.elems.add(custom);
            }
        }
        return m;
    }

    /** The peer of the login user in this message. */
    String peer() {
        return self ? receiver : sender;
    }

    private static ArrayList<TIMImage> images(JsonObject elem) {
        ArrayList<TIMImage> list = new ArrayList<>();
        for (JsonElement el : elem.getAsJsonArray("images")) {
            JsonObject i = el.getAsJsonObject();
            list.add(new TIMImage(TIMImageType.valueOf(str(i, "type")), str(i, "url"),
                    i.get("width").getAsLong(), i.get("height").getAsLong(), str(i, "uuid")));
        }
        return list;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
