/*
 * Broadcast receiver that, on a connectivity-change broadcast, asks NetworkTypeHelper for the
 * current network type and hands it to a single listener; other actions only produce the log line.
 * Each setListener call replaces the previous listener, and null silences the callback.
 */
package com.cydelor.challenge.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetWorkStateReceiver extends BroadcastReceiver {

    public interface  NetworkChangeListener{
        void onChangeListener(int type);
    }

    public NetworkChangeListener listener = null;
    public void setListener(NetworkChangeListener listener){
        this.listener = listener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NetBroadcastReceiver", "NetBroadcastReceiver changed");
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            int type = NetworkTypeHelper.getNetworkType(context);
            if(listener != null){
                listener.onChangeListener(type);
            }

        }
    }

}
