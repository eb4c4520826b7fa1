/*
 * Umeng back end for StatApi: init starts MobclickAgent with the app key and a channel, and events
 * plus the resume and pause calls map directly onto MobclickAgent's static methods. getChannel
 * prefers the channel Walle wrote into the package and falls back to the manifest's UMENG_CHANNEL
 * meta-data.
 */
package com.cydelor.common.eventcollector.stat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;
import com.cydelor.common.utils.AppKeyUtils;
import com.cydelor.common.utils.ManifestUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class UmengStat implements StatApi {

    @Override
    public boolean init(Context context) {
        // The channel comes from getChannel, so a channel stamped in by Walle takes priority over
        // the manifest value.
        MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(context, AppKeyUtils.getAppKey(context), getChannel(context));
        MobclickAgent.startWithConfigure(config);
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setCheckDevice(false);
        return true;
    }

    @Override
    public void setUserProperty(Context context, String key, String value) {
        //not support
    }

    /**
     * 优先使用walle写入的渠道，否则使用manifest中的UMENG_CHANNEL
     */
    public static String getChannel(Context context) {
        // Channel info may be null when the package carries none, and an empty channel is handled
        // the same way; both fall through to the manifest.
        ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(context);
        if (channelInfo != null) {
            String channel1 = channelInfo.getChannel();
            if (!TextUtils.isEmpty(channel1)) {
                Log.e("channel_dbg", "walle channel=" + channel1);
                return channel1;
            }
        }
        // Null is the default passed, so the result can be null when the manifest has no entry.
        String channel2 = ManifestUtils.getMetaData(context, "UMENG_CHANNEL", null);
        Log.e("channel_dbg","manifest channel=" + channel2);
        return channel2;
    }

    @Override
    public void setDebugMode(Boolean debug) {
        // The flag turns debug output on or off; encryption always stays on.
        MobclickAgent.setDebugMode(debug);
        MobclickAgent.enableEncrypt(true);
    }

    @Override
    public void logEventWithParams(Context context, String eventName, Map<String, String> params) {
        MobclickAgent.onEvent(context, eventName, params);
    }

    @Override
    public void logEvent(Context context, String eventName) {
        MobclickAgent.onEvent(context, eventName);
    }

    @Override
    public void onCreate(Context context) {

    }

    @Override
    public void onResume(Context context) {
        // Resume and pause go to MobclickAgent for each activity; onCreate stays empty, so
        // creation is not reported to Umeng.
        MobclickAgent.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        MobclickAgent.onPause(context);
    }
}
