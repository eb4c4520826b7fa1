/*
 * Reduces the device's connectivity to one int: ConnectivityManager.TYPE_WIFI,
 * ConnectivityManager.TYPE_MOBILE, or -1 when neither is connected or no ConnectivityManager is
 * available. A connected Wi-Fi network wins even while mobile data is also up. Older platforms
 * query the two types directly, while API 21 and later scan every Network the manager reports.
 */
package com.cydelor.challenge.broadcast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkTypeHelper {


    public static int getNetworkType(Context context)
    {
        // Below API 21 the deprecated per-type lookup is used. A device with no Wi-Fi NetworkInfo
        // is judged on its mobile network alone.
        if (Build.VERSION.SDK_INT < 21)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service counts as no network.
            if (connectivityManager == null) {
                return -1;
            }
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi == null) {
                NetworkInfo mobileOnly = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                return (mobileOnly != null && mobileOnly.isConnected()) ? ConnectivityManager.TYPE_MOBILE : -1;
            }
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((wifi == null) && (mobile == null)) {
                return -1;
            }
            if (wifi == null)
            {
                if (!mobile.isConnected()) {
                    return -1;
                }else {
                    return ConnectivityManager.TYPE_MOBILE;
                }
            }
            if (mobile == null)
            {
                if (!wifi.isConnected()) {
                    return -1;
                }else{
                    return ConnectivityManager.TYPE_WIFI;
                }
            }
            // Both connected: Wi-Fi takes priority.
            if ((wifi.isConnected()) && (mobile.isConnected())) {
                return ConnectivityManager.TYPE_WIFI;
            }
            if ((wifi.isConnected()) && (!mobile.isConnected()))
                return ConnectivityManager.TYPE_WIFI;
            if ((!wifi.isConnected()) && (mobile.isConnected())) {
                return ConnectivityManager.TYPE_MOBILE;
            }
            // Reached when both entries exist and neither is connected.
            return -1;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null){
            return -1;
        }
        Network[] networks = manager.getAllNetworks();
        NetworkInfo mobileInfo = null;
        NetworkInfo wifiInfo = null;
        StringBuilder sb = new StringBuilder();
        // The loop only records entries; the decision is made after it, so the order of networks
        // matters only among duplicates of one type.
        for (int i = 0; i < networks.length; i++) {
            NetworkInfo networkInfo = manager.getNetworkInfo(networks[i]);
            // getNetworkInfo returns null for a network the manager no longer knows, so such
            // entries are skipped.
            if(networkInfo != null){
                sb.append(networkInfo.getTypeName() +" connect is " + networkInfo.isConnected());
                // If several networks share a type, the last one seen replaces the earlier one,
                // and only its connected state counts.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    wifiInfo = networkInfo;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    mobileInfo = networkInfo;
                }
            }
        }

        if (wifiInfo != null && wifiInfo.isConnected()) {
            return ConnectivityManager.TYPE_WIFI;
        }

        if (mobileInfo != null && mobileInfo.isConnected()) {
            return ConnectivityManager.TYPE_MOBILE;
        }

        return -1;
    }

}
