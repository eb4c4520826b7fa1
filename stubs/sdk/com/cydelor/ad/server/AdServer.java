// Stand-in for the maker's ad SDK AdServer: keeps the channel ad requests are made for.
package com.cydelor.ad.server;

public class AdServer {

    private static String channel;

    public static void setChannel(String channel) {
        AdServer.channel = channel;
    }
}
