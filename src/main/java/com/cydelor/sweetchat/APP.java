/*
 * Application entry point that prepares the whole app when a process starts. onCreate first lets
 * Play Core disable the app if required splits are missing. Then, in every process, it hides the
 * hidden-API warning, stores the application context and starts Firebase. Only the main process
 * goes on to set up ads, the event logger handed to ChallengeRouter, the uncaught-exception
 * filter, Facebook, routing, notifications, event collection and automatic statistics. The user
 * loaded from prefs early in onCreate is captured by the logger callbacks, and automatic
 * statistics start either at once or when UserManager first reports a user.
 */
package com.cydelor.sweetchat;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.cam001.selfie.route.Router;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.ad.AdManager;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.login.LoginActivity;
import com.cydelor.challenge.push.NotifyConfig;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.challenge.util.AppConfig;
import com.cydelor.common.eventcollector.EventCollector;
import com.cydelor.common.eventcollector.auto.AutoEventStatistics;
import com.cydelor.common.eventcollector.auto.report.EventReporter;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import sweetchat.localdatingtinder.meet.R;

public class APP extends MultiDexApplication {

    /**
     * Set in onCreate and read through getAppContext. It is null before that, and stays null in a
     * process where the split check returns early.
     */
    private static Context applicationContext;

    @Override
    public void onCreate() {
        // When required splits are absent this returns true, and onCreate exits before
        // super.onCreate and before any other setup runs.
        boolean isMissing = MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits();
        if(isMissing){
            return;
        }
        super.onCreate();
        closeAndroidPDialog();
        // Stored before the main-process check, so getAppContext works in every process that gets
        // past the split check, not only the main one.
        applicationContext = getApplicationContext();
        FirebaseApp.initializeApp(this);

        // Everything below runs only in the process whose name equals the package name. Any other
        // process, for example one named with a ":suffix" after the package, stops here with
        // Firebase already initialised.
        if(!isMainProcess()){
            return;
        }
        // Loaded once here. The logger callbacks below keep this snapshot, so a user who signs in
        // later adds no uid to those events.
        final UserBaseInfo userInfo = UserManager.loadUserFromPrefs(this);

        BuildUtils.setDebug(false);
        ChallengeRouter.setDebugMode(false);

        AdManager.INSTANCE.init(this);
        AdManager.INSTANCE.requestCountry(this);

        // Bridges the challenge SDK's event calls to EventCollector, EventReporter and the log.
        // Three of the callbacks add the startup user's uid when one was loaded.
        ChallengeRouter.initChallenge(this, new ChallengeSdk.EventLogger() {
            @Override
            public void logEvent(String eventName) {
                // Uses the key "user_id", while the two callbacks below use "login_uid" for the
                // same uid.
                Map<String, String> map = new HashMap<>(1);
                if(userInfo != null) {
                    map.put("user_id", userInfo.uid);
                }
                EventCollector.logEventWithParams(getApplicationContext(), eventName, map);
                LogUtils.log("onEvent", eventName);
            }

            @Override
            public void logEventWithExtras(String eventName, String name, String value) {
                Map<String, String> map = new HashMap<>(2);
                map.put(name, value);
                if(userInfo != null) {
                    map.put("login_uid", userInfo.uid);
                }
                EventCollector.logEventWithParams(getApplicationContext(), eventName, map);
                LogUtils.log("onEvent",  eventName + " : " + map.toString());
            }

            @Override
            public void logEventMap(String eventName, Map<String, String> map) {
                // Writes into the caller's map, so the caller sees the added login_uid entry after
                // the call.
                if(userInfo != null) {
                    map.put("login_uid", userInfo.uid);
                }
                EventCollector.logEventWithParams(getApplicationContext(), eventName, map);
                LogUtils.log("onEvent",  eventName + " : " + map.toString());
            }

            @Override
            public void logEventWithParams(String eventName, String st, Map<String, String> param) {
                EventReporter.reportCustomEvent(eventName, st, param);
            }

            @Override
            public void logEventValue(String name, String value) {
                EventCollector.setUserProperty(getApplicationContext(), name, value);
                LogUtils.log("onEvent", " user property " + name + " : " + value);
            }

            @Override
            public void logEventCode(String op, int status, String message) {
                EventReporter.reportServerError(op, status, message);
            }

            @Override
            public void logPushEvent(int type, String name, String op, String status, long duration) {
                // Type 0 reports a shown notification and type 1 a click. Any other type is
                // dropped without a report.
                if(type == 0) {
                    EventReporter.reportNotificationShow(name, op, status, duration);
                } else if(type == 1){
                    EventReporter.reportNotificationClick(name, op, status, duration);
                }
            }
        });

        // Installed after the challenge SDK is set up, it wraps whatever default handler exists at
        // this point.
        ignoreFinalizerError();
        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);

        LoginActivity.setPendingRedirect(false);

        // Router.init runs from a posted Runnable rather than inline in onCreate.
        DisplayUtils.post(new Runnable() {
            @Override
            public void run() {
                Router.init(getApplicationContext());
            }
        });

        NotifyConfig.init(getApplicationContext(), R.mipmap.ic_launcher);
        NotifyConfig.setNotifyIcon(R.drawable.ic_launcher_small);

        EventCollector.initAll(getApplicationContext());
        // The EmotionInputFragment instance receives lifecycle callbacks for every activity of
        // this application.
        registerActivityLifecycleCallbacks(new EmotionInputFragment());

        // A NullPointerException from the analytics call is printed and startup continues.
        try {
            FirebaseAnalytics.getInstance(this).setMinimumSessionDuration(1000);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // If a user is already stored, automatic statistics start now with that uid and the log
        // directory. Otherwise the listener starts them the first time UserManager sets a user.
        if(UserManager.getInstance().getCurrentUser() != null) {
            String cacheDir = AppConfig.StorageConfig.logDir;
            AutoEventStatistics.getInstance().setUid(UserManager.getInstance().getCurrentUser().uid)
                    .setCacheDir(cacheDir)
                    .init(60,this);
        }else{
            // onUserInfoRefreshed is empty, so only onUserInfoSet starts statistics. It checks
            // getCurrentUser again rather than relying on the passed userInfo.
            UserManager.getInstance().addUserInfoListener(new UserManager.UserInfoListener() {
                @Override
                public void onUserInfoSet(UserBaseInfo userInfo) {
                    if(UserManager.getInstance().getCurrentUser() != null) {
                        String cacheDir = AppConfig.StorageConfig.logDir;
                        AutoEventStatistics.getInstance()
                                .setCacheDir(cacheDir)
                                .setUid(UserManager.getInstance().getCurrentUser().uid)
                                .init(60, APP.this);
                    }
                }

                @Override
                public void onUserInfoRefreshed(UserBaseInfo userInfo) {

                }
            });
        }
    }

    /**
     * Returns the context stored in onCreate, or null before that point.
     */
    public static Context getAppContext(){
        return applicationContext;
    }


    /**
     * Finds this process's name by matching its pid among the running app processes, then compares
     * that name with the package name.
     */
    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        // If the ActivityManager or its process list is null, the name stays empty and the method
        // returns false, so onCreate treats the process as secondary.
        String processName = "";
        ActivityManager manager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
            if (runningApps != null) {
                for (ActivityManager.RunningAppProcessInfo process : runningApps) {
                    if (process.pid == pid) {
                        processName = process.processName;
                    }
                }
            }
        }
        return getPackageName().equals(processName);
    }

    /**
     * In android p, use ingeternal method directly will show a tips
     */
    private void closeAndroidPDialog() {
        // Below API 28 nothing is done.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        // Each reflective step has its own try block, so a failed lookup of PackageParser$Package
        // still lets the ActivityThread step run. Failures are only printed.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            // 获取主线程对象
            Object activityThread = currentActivityThread.invoke(null);
            // Sets the mHiddenApiWarningShown field to true, through reflection, on the
            // ActivityThread object returned by currentActivityThread.
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ignoreFinalizerError() {
        // Captured before it is replaced, so every exception not filtered below still reaches the
        // handler that was in place before.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Only a TimeoutException on the thread named FinalizerWatchdogDaemon is
                // swallowed. The same exception on any other thread, or any other throwable on
                // that thread, goes to the previous handler.
                if (t.getName().equals("FinalizerWatchdogDaemon") && (e instanceof TimeoutException)) {
                    //ignore this exception
                } else {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
    }

}
