/*
 * Declares an Android service whose onBind returns null, so binding yields no interface.
 */
package com.cydelor.challenge.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GameConnectServer extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
