// Stand-in for Firebase Cloud Messaging: topics, and delivery of the data messages the backend stand-in queued for this device.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    /** How often the backend stand-in is asked for new messages. */
    private static final long POLL_INTERVAL_MS = 5000;
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static FirebaseMessaging instance;

    private final Context context;
    private final Set<String> topics = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseMessagingService service;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            deliverQueuedMessages();
            // Polls every 5 s, and only when server.url is set; real FCM delivers messages by
            // push, with no polling and no app setting.
            mainHandler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private FirebaseMessaging(Context context) {
        this.context = context;
        // Without a backend stand-in (system property server.url) there is nothing to fetch from.
        String serverUrl = System.getProperty("server.url");
        if (serverUrl != null && !serverUrl.isEmpty()) {
            mainHandler.post(poll);
        }
    }

    public static synchronized FirebaseMessaging getInstance() {
        Context app = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.mainHandler.removeCallbacks(instance.poll);
            }
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        // Only kept in this in-memory set and logged; the real call registers the subscription
        // with the FCM servers before its task succeeds.
        topics.add(topic);
        Log.i(TAG, "subscribed to " + topic + ", topics now " + topics);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        topics.remove(topic);
        Log.i(TAG, "unsubscribed from " + topic + ", topics now " + topics);
        return Tasks.forResult(null);
    }

    /**
     * Runs on the main thread: fetches what the backend stand-in queued for this device's token and
     * hands each message to the app's FirebaseMessagingService.
     */
    private void deliverQueuedMessages() {
        FirebaseMessagingService target = appService();
        if (target == null) {
            return;
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        JSONArray messages;
        try {
            messages = fetch(token);
        } catch (Exception e) {
            Log.w(TAG, "fetching messages failed: " + e);
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Map<String, String> data = new HashMap<>();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, item.optString(key));
            }
            // Called on the main thread with a random id; the real service calls onMessageReceived
            // on a background thread.
            target.onMessageReceived(new RemoteMessage(data, "0:" + UUID.randomUUID()));
        }
    }

    private JSONArray fetch(String token) throws Exception {
        URL url = new URL(System.getProperty("server.url") + "/push/fetch?token=" + URLEncoder.encode(token, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The app's own service: the one declared in its manifest that extends FirebaseMessagingService,
     * created once, the way the system creates it for the first message.
     */
    private FirebaseMessagingService appService() {
        if (service != null) {
            return service;
        }
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.services == null) {
            return null;
        }
        for (ServiceInfo serviceInfo : info.services) {
            try {
                Class<?> cls = Class.forName(serviceInfo.name, false, context.getClassLoader());
                if (FirebaseMessagingService.class.isAssignableFrom(cls)) {
                    FirebaseMessagingService created = (FirebaseMessagingService) cls.newInstance();
                    // onNewToken is never called in this stub, while the real service receives it
                    // whenever a new token is made.
                    created.attach(context);
                    service = created;
                    return service;
                }
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "cannot create " + serviceInfo.name + ": " + e);
            }
        }
        return null;
    }
}
