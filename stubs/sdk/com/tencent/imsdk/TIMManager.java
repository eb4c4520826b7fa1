// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.friendship.TIMFriend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The IM client. It talks to the backend stand-in at the system property {@code server.url}
 * (the same setting as RetrofitFactory), sending headers uid + userSig of the login. After login
 * it fetches the login user's new messages (GET /im/sync) at once and every {@link #POLL_MS} ms
 * on a background thread; every callback and listener runs on the main thread.
 * Error codes: {@link #ERR_NOT_LOGGED_IN}, {@link #ERR_NETWORK}, {@link #ERR_NO_FILE}, else the
 * server's code (70001: userSig not accepted).
 */
public class TIMManager {
    /** No login (the app logs in again on this code). */
    public static final int ERR_NOT_LOGGED_IN = 6014;
    /** The server could not be reached, or server.url is not set. */
    public static final int ERR_NETWORK = 6012;
    /** A file to upload is missing, or a sound has no url yet. */
    public static final int ERR_NO_FILE = 6017;
    /** The server's code for a userSig it does not accept. */
    static final int ERR_USERSIG = 70001;
    static final long POLL_MS = 2000;

    private static final String TAG = "imsdk";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final TIMManager INSTANCE = new TIMManager();

    private TIMSdkConfig sdkConfig;
    private volatile TIMUserConfig userConfig = new TIMUserConfig();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    /** Conversations of the login user by peer (kept over a re-login of the same user). */
    private final Map<String, TIMConversation> conversations = new LinkedHashMap<>();
    private String conversationsOwner;
    private volatile String loginUser;
    private volatile String userSig;
    /** 1 logged in, 2 logging in, 3 logged out. */
    private volatile int loginStatus = 3;
    private volatile boolean connected;
    /** Grows with every login and logout: work of an older login is dropped. */
    private volatile int session;
    private ScheduledExecutorService worker;
    private ScheduledFuture<?> poller;

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /** Once per app process: message listeners of an earlier start in this JVM are dropped. */
    public void init(Context context, TIMSdkConfig config) {
        sdkConfig = config;
        messageListeners.clear();
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config == null ? new TIMUserConfig() : config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    /** The login user, null unless logged in. */
    public String getLoginUser() {
        return loginStatus == 1 ? loginUser : null;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    /** The server checks that userSig was issued (getSig) for identifier. */
    public void login(final String identifier, final String sig, final TIMCallBack cb) {
        final int s;
        synchronized (this) {
            if (loginStatus == 1 && identifier != null && identifier.equals(loginUser) && sig != null && sig.equals(userSig)) {
                main(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSuccess();
                    }
                });
                return;
            }
            endSession();
            if (identifier == null || !identifier.equals(conversationsOwner)) {
                conversations.clear();
            }
            conversationsOwner = identifier;
            loginStatus = 2;
            s = session;
        }
        worker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Login here is a single POST to the backend at server.url, which checks the
                    // sig; the real SDK logs in over its own connection to Tencent's IM servers.
                    request("POST", "/im/login", new JsonObject(), null, identifier, sig);
                } catch (final ImException e) {
                    synchronized (TIMManager.this) {
                        if (s == session) {
                            loginStatus = 3;
                        }
                    }
                    log(Log.WARN, "login " + identifier + " failed: " + e.code + " " + e.getMessage());
                    main(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(e.code, e.getMessage());
                        }
                    });
                    return;
                }
                synchronized (TIMManager.this) {
                    if (s != session) {
                        main(new Runnable() {
                            @Override
                            public void run() {
                                cb.onError(ERR_NOT_LOGGED_IN, "login cancelled");
                            }
                        });
                        return;
                    }
                    loginUser = identifier;
                    userSig = sig;
                    loginStatus = 1;
                    connected = true;
                    // New messages reach the app only through this poll, so they can arrive about
                    // 2 s late; the real SDK receives them pushed over its long connection.
                    poller = worker.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            sync(s, false);
                        }
                    }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
                }
                log(Log.INFO, "login " + identifier);
                main(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSuccess();
                        TIMConnListener conn = userConfig.connectionListener;
                        if (conn != null) {
                            conn.onConnected();
                        }
                    }
                });
                sync(s, true);
            }
        });
    }

    public void logout(final TIMCallBack cb) {
        final boolean wasIn;
        synchronized (this) {
            wasIn = loginStatus != 3;
            endSession();
            conversations.clear();
        }
        main(new Runnable() {
            @Override
            public void run() {
                if (wasIn) {
                    cb.onSuccess();
                } else {
                    cb.onError(ERR_NOT_LOGGED_IN, "not logged in");
                }
            }
        });
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        TIMConversation c = conversations.get(peer);
        if (c == null) {
            c = new TIMConversation(peer);
            conversations.put(peer, c);
        }
        return c;
    }

    /**
     * Drops the conversation with peer from the list (its messages stay); a newer message brings
     * it back.
     */
    public boolean deleteConversation(TIMConversationType type, final String peer) {
        synchronized (this) {
            conversations.remove(peer);
        }
        // The server request runs after this method has already returned true, and a failure is
        // only logged; the real call's boolean reports whether the deletion succeeded.
        run(new Work<Void>() {
            @Override
            public Void run(String user, String sig) throws ImException {
                JsonObject body = new JsonObject();
                body.addProperty("peer", peer);
                request("POST", "/im/conversation/delete", body, null, user, sig);
                return null;
            }
        }, new TIMValueCallBack<Void>() {
            @Override
            public void onError(int code, String desc) {
                log(Log.WARN, "delete conversation " + peer + " failed: " + code + " " + desc);
            }

            @Override
            public void onSuccess(Void v) {
            }
        });
        return true;
    }

    /** Conversations that have a message, newest first. */
    public synchronized List<TIMConversation> getConversationList() {
        List<TIMConversation> list = new ArrayList<>();
        for (TIMConversation c : conversations.values()) {
            if (c.lastMsg != null) {
                list.add(c);
            }
        }
        Collections.sort(list, new Comparator<TIMConversation>() {
            @Override
            public int compare(TIMConversation a, TIMConversation b) {
                return Long.compare(b.lastMsg.seq, a.lastMsg.seq);
            }
        });
        return list;
    }

    /** Acknowledged while logged in; the app passes its unread total, nothing is pushed here. */
    public void doBackground(TIMBackgroundParam param, TIMCallBack cb) {
        answerLoggedIn(cb);
    }

    public void doForeground(TIMCallBack cb) {
        answerLoggedIn(cb);
    }

    private void answerLoggedIn(final TIMCallBack cb) {
        final boolean in = loginStatus == 1;
        main(new Runnable() {
            @Override
            public void run() {
                if (in) {
                    cb.onSuccess();
                } else {
                    cb.onError(ERR_NOT_LOGGED_IN, "not logged in");
                }
            }
        });
    }

    // ---- work for TIMConversation, TIMMessage, TIMFriendshipManager ----

    void send(final TIMConversation conv, final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        msg.conversation = conv;
        msg.receiver = conv.getPeer();
        msg.status = TIMMessageStatus.Sending;
        run(new Work<TIMMessage>() {
            @Override
            public TIMMessage run(String user, String sig) throws ImException {
                msg.setSender(user);
                for (int i = 0; i < msg.getElementCount(); i++) {
                    TIMElem e = msg.getElement(i);
                    if (e instanceof TIMImageElem && ((TIMImageElem) e).uuid == null) {
                        ((TIMImageElem) e).uuid = upload(((TIMImageElem) e).getPath(), user, sig);
                        progress(msg, i);
                    } else if (e instanceof TIMSoundElem && ((TIMSoundElem) e).uuid == null) {
                        ((TIMSoundElem) e).uuid = upload(((TIMSoundElem) e).getPath(), user, sig);
                        progress(msg, i);
                    }
                }
                JsonObject body = new JsonObject();
                body.addProperty("to", conv.getPeer());
                body.addProperty("msgId", msg.msgId);
                body.addProperty("rand", msg.rand);
                body.add("elems", msg.elemsJson());
                msg.applySent(request("POST", "/im/send", body, null, user, sig).getAsJsonObject());
                conv.lastMsg = msg;
                return msg;
            }
        }, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                msg.status = TIMMessageStatus.SendFail;
                cb.onError(code, desc);
            }

            @Override
            public void onSuccess(TIMMessage m) {
                cb.onSuccess(m);
            }
        });
    }

    void history(final TIMConversation conv, final int count, final TIMMessage before,
                 TIMValueCallBack<List<TIMMessage>> cb) {
        run(new Work<List<TIMMessage>>() {
            @Override
            public List<TIMMessage> run(String user, String sig) throws ImException {
                String path = "/im/history?peer=" + enc(conv.getPeer()) + "&count=" + count
                        + "&before=" + (before == null ? 0 : before.seq);
                List<TIMMessage> list = new ArrayList<>();
                for (JsonElement e : request("GET", path, null, null, user, sig).getAsJsonArray()) {
                    TIMMessage m = TIMMessage.fromJson(e.getAsJsonObject(), user);
                    m.conversation = conv;
                    list.add(m);
                }
                return list;
            }
        }, cb);
    }

    void markRead(final TIMConversation conv, final TIMMessage upTo, final TIMCallBack cb) {
        run(new Work<Void>() {
            @Override
            public Void run(String user, String sig) throws ImException {
                JsonObject body = new JsonObject();
                body.addProperty("peer", conv.getPeer());
                body.addProperty("seq", upTo == null ? 0 : upTo.seq);
                JsonObject d = request("POST", "/im/read", body, null, user, sig).getAsJsonObject();
                conv.unread = d.get("unread").getAsLong();
                if (upTo != null) {
                    upTo.read = true;
                }
                return null;
            }
        }, plain(cb));
    }

    void removeMessage(final TIMMessage msg) {
        run(new Work<Void>() {
            @Override
            public Void run(String user, String sig) throws ImException {
                JsonObject body = new JsonObject();
                body.addProperty("msgId", msg.msgId);
                request("POST", "/im/remove", body, null, user, sig);
                return null;
            }
        }, new TIMValueCallBack<Void>() {
            @Override
            public void onError(int code, String desc) {
                log(Log.WARN, "remove " + msg.msgId + " failed: " + code + " " + desc);
            }

            @Override
            public void onSuccess(Void v) {
            }
        });
    }

    void modifyProfile(final JsonObject items, TIMCallBack cb) {
        run(new Work<Void>() {
            @Override
            public Void run(String user, String sig) throws ImException {
                request("POST", "/im/profile", items, null, user, sig);
                return null;
            }
        }, plain(cb));
    }

    void friends(TIMValueCallBack<List<TIMFriend>> cb) {
        run(new Work<List<TIMFriend>>() {
            @Override
            public List<TIMFriend> run(String user, String sig) throws ImException {
                List<TIMFriend> list = new ArrayList<>();
                for (JsonElement e : request("GET", "/im/friends", null, null, user, sig).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    Map<String, byte[]> custom = new HashMap<>();
                    for (Map.Entry<String, JsonElement> c : o.getAsJsonObject("customInfo").entrySet()) {
                        custom.put(c.getKey(), c.getValue().getAsString().getBytes(UTF8));
                    }
                    List<String> groups = new ArrayList<>();
                    for (JsonElement g : o.getAsJsonArray("groupNames")) {
                        groups.add(g.getAsString());
                    }
                    JsonObject p = o.getAsJsonObject("profile");
                    TIMUserProfile profile = new TIMUserProfile(p.get("nickName").getAsString(),
                            p.get("gender").getAsInt(), p.get("faceUrl").getAsString(),
                            p.get("birthday").getAsLong(), p.get("level").getAsLong());
                    list.add(new TIMFriend(o.get("identifier").getAsString(), o.get("addTime").getAsLong(),
                            o.get("addSource").getAsString(), custom, groups, profile));
                }
                return list;
            }
        }, cb);
    }

    // ---- fetching new messages ----

    private void sync(int s, boolean initial) {
        try {
            fetch(s, initial);
        } catch (RuntimeException e) {
            // a bad answer must not end the periodic fetch
            log(Log.ERROR, "sync: " + e);
        }
    }

    private void fetch(int s, final boolean initial) {
        String user;
        String sig;
        synchronized (this) {
            if (s != session || loginStatus != 1) {
                return;
            }
            user = loginUser;
            sig = userSig;
        }
        JsonObject d;
        try {
            d = request("GET", "/im/sync", null, null, user, sig).getAsJsonObject();
        } catch (final ImException e) {
            if (e.code == ERR_USERSIG) {
                synchronized (this) {
                    if (s != session) {
                        return;
                    }
                    endSession();
                }
                main(new Runnable() {
                    @Override
                    public void run() {
                        TIMUserStatusListener l = userConfig.userStatusListener;
                        if (l != null) {
                            l.onUserSigExpired();
                        }
                    }
                });
            } else if (connected) {
                connected = false;
                main(new Runnable() {
                    @Override
                    public void run() {
                        TIMConnListener l = userConfig.connectionListener;
                        if (l != null) {
                            l.onDisconnected(e.code, e.getMessage());
                        }
                    }
                });
            }
            return;
        }
        if (!connected) {
            connected = true;
            main(new Runnable() {
                @Override
                public void run() {
                    TIMConnListener l = userConfig.connectionListener;
                    if (l != null) {
                        l.onConnected();
                    }
                }
            });
        }
        final List<TIMMessage> msgs = new ArrayList<>();
        final List<TIMConversation> changed = new ArrayList<>();
        synchronized (this) {
            if (s != session) {
                return;
            }
            Set<String> seen = new HashSet<>();
            for (JsonElement e : d.getAsJsonArray("conversations")) {
                JsonObject o = e.getAsJsonObject();
                TIMConversation c = getConversation(TIMConversationType.C2C, o.get("peer").getAsString());
                seen.add(c.getPeer());
                c.unread = o.get("unread").getAsLong();
                JsonElement last = o.get("last");
                if (last == null || last.isJsonNull()) {
                    c.lastMsg = null;
                } else {
                    TIMMessage m = TIMMessage.fromJson(last.getAsJsonObject(), user);
                    m.conversation = c;
                    c.lastMsg = m;
                }
                if (initial) {
                    changed.add(c);
                }
            }
            for (TIMConversation c : conversations.values()) {
                if (!seen.contains(c.getPeer())) {
                    c.unread = 0;
                    c.lastMsg = null;
                }
            }
            for (JsonElement e : d.getAsJsonArray("messages")) {
                TIMMessage m = TIMMessage.fromJson(e.getAsJsonObject(), user);
                m.conversation = getConversation(TIMConversationType.C2C, m.peer());
                msgs.add(m);
                if (!changed.contains(m.conversation)) {
                    changed.add(m.conversation);
                }
            }
        }
        if (msgs.isEmpty() && !initial) {
            return;
        }
        log(Log.INFO, "sync: " + msgs.size() + " new message(s)");
        main(new Runnable() {
            @Override
            public void run() {
                if (!msgs.isEmpty()) {
                    for (TIMMessageListener l : messageListeners) {
                        if (l.onNewMessages(msgs)) {
                            break;
                        }
                    }
                }
                TIMRefreshListener r = userConfig.refreshListener;
                if (r != null) {
                    if (initial) {
                        r.onRefresh();
                    }
                    r.onRefreshConversation(changed);
                }
            }
        });
    }

    /** Under the lock: stops the poll and forgets the login. */
    private void endSession() {
        session++;
        if (poller != null) {
            poller.cancel(false);
            poller = null;
        }
        loginStatus = 3;
        loginUser = null;
        userSig = null;
        connected = false;
    }

    // ---- plumbing ----

    private interface Work<T> {
        T run(String user, String sig) throws ImException;
    }

    static final class ImException extends Exception {
        final int code;

        ImException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Runs work for the current login on the worker thread; the result goes to cb on the main thread. */
    private <T> void run(final Work<T> work, final TIMValueCallBack<T> cb) {
        final String user = loginUser;
        final String sig = userSig;
        if (loginStatus != 1 || user == null) {
            main(new Runnable() {
                @Override
                public void run() {
                    cb.onError(ERR_NOT_LOGGED_IN, "not logged in");
                }
            });
            return;
        }
        worker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = work.run(user, sig);
                    main(new Runnable() {
                        @Override
                        public void run() {
                            cb.onSuccess(result);
                        }
                    });
                } catch (final ImException e) {
                    log(Log.WARN, "request failed: " + e.code + " " + e.getMessage());
                    main(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(e.code, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private static <T> TIMValueCallBack<T> plain(final TIMCallBack cb) {
        return new TIMValueCallBack<T>() {
            @Override
            public void onError(int code, String desc) {
                cb.onError(code, desc);
            }

            @Override
            public void onSuccess(T t) {
                cb.onSuccess();
            }
        };
    }

    private void progress(final TIMMessage msg, final int elemIndex) {
        final TIMUploadProgressListener l = userConfig.uploadProgressListener;
        if (l != null) {
            main(new Runnable() {
                @Override
                public void run() {
                    // Reported once, as 100, after the element's whole file is uploaded; the real
                    // SDK reports progress while the upload runs.
                    l.onMessagesUpdate(msg, elemIndex, 0, 100);
                }
            });
        }
    }

    /** POST /im/upload?name=..., the file's bytes as body; answers the file id (uuid). */
    private String upload(String path, String user, String sig) throws ImException {
        File f = new File(path == null ? "" : path);
        if (!f.isFile()) {
            throw new ImException(ERR_NO_FILE, "no file: " + path);
        }
        byte[] data;
        try {
            data = readAll(new FileInputStream(f));
        } catch (IOException e) {
            throw new ImException(ERR_NO_FILE, "cannot read " + path + ": " + e);
        }
        // Files go to the backend's /im/upload rather than Tencent's storage, and a missing or
        // unreadable file fails with ERR_NO_FILE before any request is made.
        JsonElement d = request("POST", "/im/upload?name=" + enc(f.getName()), null, data, user, sig);
        return d.getAsJsonObject().get("uuid").getAsString();
    }

    /** One call to the backend stand-in; answers the "d" of its {c, d, m} reply when c is 200. */
    private JsonElement request(String method, String pathAndQuery, JsonObject body, byte[] raw,
                                String user, String sig) throws ImException {
        String base = System.getProperty("server.url");
        if (base == null || base.isEmpty()) {
            throw new ImException(ERR_NETWORK, "server.url not set");
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod(method);
            c.setRequestProperty("uid", user);
            c.setRequestProperty("userSig", sig);
            byte[] out = raw != null ? raw : body != null ? body.toString().getBytes(UTF8) : null;
            if (out != null) {
                String type = raw != null ? URLConnection.guessContentTypeFromName(pathAndQuery) : "application/json; charset=UTF-8";
                c.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(out);
                os.close();
            }
            int http = c.getResponseCode();
            InputStream in = http >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : new String(readAll(in), UTF8);
            JsonObject reply = JsonParser.parseString(text).getAsJsonObject();
            int code = reply.get("c").getAsInt();
            if (code != 200) {
                JsonElement m = reply.get("m");
                throw new ImException(code, m == null || m.isJsonNull() ? "error " + code : m.getAsString());
            }
            return reply.get("d");
        } catch (IOException | RuntimeException e) {
            throw new ImException(ERR_NETWORK, method + " " + pathAndQuery + ": " + e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized ScheduledExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "imsdk-worker");
                t.setDaemon(true);
                return t;
            });
        }
        return worker;
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void log(int priority, String msg) {
        TIMSdkConfig config = sdkConfig;
        if (config == null || (config.logPrint && priority >= config.logLevel)) {
            Log.println(priority, TAG, msg);
        }
    }
}
