// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the app's subclass receives the fetched messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by FirebaseMessaging when it creates the app's service: gives it the app context and
     * runs onCreate, as the system would before the first message.
     */
    void attach(Context context) {
        attachBaseContext(context);
        onCreate();
    }
}
