/*
 * Static facade that fans each analytics call out to up to four StatApi back ends (Umeng,
 * Firebase, Flurry, Facebook) held in static fields. initStats or initAll must run first; until a
 * back end's field is set, every forwarding method skips it through a null check, so calls made
 * earlier are dropped without error. Event calls also write a JSON summary of the event to the
 * debug log before dispatching. The flag overloads let a caller pick which back ends receive a
 * given event.
 */
package com.cydelor.common.eventcollector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.cydelor.common.eventcollector.stat.FacebookStat;
import com.cydelor.common.eventcollector.stat.FirebaseStat;
import com.cydelor.common.eventcollector.stat.FlurryStat;
import com.cydelor.common.eventcollector.stat.StatApi;
import com.cydelor.common.eventcollector.stat.UmengStat;
import com.cydelor.common.utils.AppUtils;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计入口，所有的统计均在此处进行
 */
public class EventCollector {
    /**
     * Each field stays null until initStats creates that back end, and every forwarding method
     * tests for null, so a back end that was never started is skipped rather than failing.
     */
    private static StatApi umengStat;
    private static StatApi flurryStat;
    private static StatApi firebaseStat;
    private static StatApi facebookStat;

    public static void initAll(Context context) {
        initStats(context, true, true, true, true);

        // Firebase and Flurry are created inside main-thread runnables, so their fields are set
        // only when those runnables run; a back end whose field is still null at this point gets
        // no debug setting.
        setDebugMode(BuildUtils.isDebug());
    }

    /**
     * 初始化Facebook
     */
    public static void initFacebook(Application app) {
        // The app id is read from manifest meta-data, with the empty string as default, and set
        // before sdkInitialize.
        FacebookSdk.setApplicationId(AppUtils.getMetaData(app.getApplicationContext(), "com.facebook.sdk.ApplicationId", ""));
        // The SDK is initialised only once, but repeated calls still reactivate app-event logging
        // below.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(app.getApplicationContext());
        }
        AppEventsLogger.activateApp(app);
    }

    /**
     * 初始化相关配置，全部为false时默认初始化umeng
     */
    public static void initStats(final Context context,
                                 boolean domeng,
                                 boolean dfirebase,
                                 boolean dfresco,
                                 boolean dfacebook) {
        // A null context returns before any back end is created, which leaves every later
        // forwarding call a no-op.
        if (context == null) {
            return;
        }

        // With all four flags false Umeng is switched on, so at least one back end is started; for
        // example initStats(ctx, false, false, false, false) creates only UmengStat.
        if (!domeng && !dfirebase && !dfresco && !dfacebook) {
            domeng = true;
        }
        if (domeng) {
            umengStat = new UmengStat();
            umengStat.init(context);
        }
        if (dfirebase) {
            // firebaseStat is assigned inside the runnable, so it may still be null right after
            // initStats returns, and events sent before the runnable runs skip Firebase.
            DisplayUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    firebaseStat = new FirebaseStat();
                    firebaseStat.init(context);
                }
            });
        }
        // The dfresco flag is the one that starts FlurryStat, on the main thread like Firebase.
        if (dfresco) {
            DisplayUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    flurryStat = new FlurryStat();
                    flurryStat.init(context);
                }
            });
        }
        if (dfacebook) {
            // initFacebook needs an Application; with any other Context kind the SDK set up is
            // skipped, yet FacebookStat is still created and its own init checks the app id.
            if (context instanceof Application) {
                EventCollector.initFacebook((Application) context);
            }
            facebookStat = new FacebookStat();
            facebookStat.init(context);
        }
    }

    /**
     * Pushes one flag to every back end created so far; one created later does not receive it.
     */
    public static void setDebugMode(Boolean debug) {
        if (umengStat != null) {
            umengStat.setDebugMode(debug);
        }
        if (firebaseStat != null) {
            firebaseStat.setDebugMode(debug);
        }
        if (flurryStat != null) {
            flurryStat.setDebugMode(debug);
        }
        if (facebookStat != null) {
            facebookStat.setDebugMode(debug);
        }
    }

    /**
     * Forwards the lifecycle step to each created back end in a fixed order: Umeng, Firebase,
     * Flurry, Facebook; the pause and resume methods below follow the same pattern.
     */
    public static void onActivityCreated(Activity activity) {
        if (umengStat != null) {
            umengStat.onCreate(activity);
        }
        if (firebaseStat != null) {
            firebaseStat.onCreate(activity);
        }
        if (flurryStat != null) {
            flurryStat.onCreate(activity);
        }
        if (facebookStat != null) {
            facebookStat.onCreate(activity);
        }
    }

    public static void onActivityPaused(Activity activity) {
        if (umengStat != null) {
            umengStat.onPause(activity);
        }
        if (firebaseStat != null) {
            firebaseStat.onPause(activity);
        }
        if (flurryStat != null) {
            flurryStat.onPause(activity);
        }
        if (facebookStat != null) {
            facebookStat.onPause(activity);
        }
    }

    public static void onActivityResumed(Activity activity) {
        if (umengStat != null) {
            umengStat.onResume(activity);
        }
        if (firebaseStat != null) {
            firebaseStat.onResume(activity);
        }
        if (flurryStat != null) {
            flurryStat.onResume(activity);
        }
        if (facebookStat != null) {
            facebookStat.onResume(activity);
        }
    }

    public static void setUserProperty(Context context, String key, String value) {
        if (umengStat != null) {
            umengStat.setUserProperty(context, key, value);
        }
        if (firebaseStat != null) {
            firebaseStat.setUserProperty(context, key, value);
        }
        if (flurryStat != null) {
            flurryStat.setUserProperty(context, key, value);
        }
        if (facebookStat != null) {
            facebookStat.setUserProperty(context, key, value);
        }
    }

    /**
     * 发送执行统计
     *
     * @param context   上下文
     * @param eventName 事件名称
     * @param umeng     是否上传到umeng
     * @param firebase  是否上传到firebase
     * @param flurry    是否上传到flurry
     * @param facebook  是否上传到facebook
     */
    public static void logEvent(Context context, String eventName, boolean umeng, boolean firebase, boolean flurry, boolean facebook) {
        // The JSON is only for the debug log; buildEventJson returns null for an empty name, which
        // skips the log line but not the dispatch below.
        String json = buildEventJson(eventName, null);
        if (json != null) {
            LogUtils.d("StatOnEvent", json);
        }

        // A back end receives the event only when it exists and its flag is true.
        if (umengStat != null && umeng) {
            umengStat.logEvent(context, eventName);
        }
        if (firebaseStat != null && firebase) {
            firebaseStat.logEvent(context, eventName);
        }
        if (flurryStat != null && flurry) {
            flurryStat.logEvent(context, eventName);
        }
        if (facebookStat != null && facebook) {
            facebookStat.logEvent(context, eventName);
        }

    }

    /**
     * 统计
     */
    public static void logEvent(Context context, String eventName) {
        // Sends to every back end that has been created.
        logEvent(context, eventName, true, true, true, true);
    }

    public static void logEventWithParams(Context context, String eventName, Map<String, String> params, boolean umeng, boolean firebase, boolean flurry, boolean facebook) {
        String json = buildEventJson(eventName, params);
        if (json != null) {
            LogUtils.d("StatOnEvent", json);
        }

        if (umengStat != null && umeng) {
            umengStat.logEventWithParams(context, eventName, params);
        }
        if (firebaseStat != null && firebase) {
            firebaseStat.logEventWithParams(context, eventName, params);
        }
        if (flurryStat != null && flurry) {
            flurryStat.logEventWithParams(context, eventName, params);
        }
        if (facebookStat != null && facebook) {
            facebookStat.logEventWithParams(context, eventName, params);
        }
    }

    /**
     * 统计
     */
    public static void logEventWithParams(Context context, String eventName, Map<String, String> params) {
        logEventWithParams(context, eventName, params, true, true, true, true);
    }

    /**
     * 构造统计事件json
     */
    private static String buildEventJson(String eventName, Map<String, String> params) {
        // Example: name "open" with params {a=1} gives {"EventId":"open","Params":{"a":"1"}}; a
        // null or empty params map leaves out Params.
        JSONObject jsonObject = new JSONObject();
        if (TextUtils.isEmpty(eventName)) {
            return null;
        }
        try {
            jsonObject.put("EventId", eventName);
            if (params != null && params.size() != 0) {
                JSONObject paramsJson = new JSONObject(params);
                jsonObject.put("Params", paramsJson);
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
