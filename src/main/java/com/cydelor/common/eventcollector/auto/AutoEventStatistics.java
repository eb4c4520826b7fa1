/*
 * Process-wide singleton that drives automatic event upload. init stores the cycle length, creates
 * the uploader on the UI thread, starts a Timer that calls heartbeat 10 s after scheduling and
 * then once per cycle, opens the event database and clears it at 50000 rows, picks a session id
 * and cache directory, and registers lifecycle callbacks that track created and started
 * activities. heartbeat returns early when there is no uploader, no network, or no Wi-Fi while
 * wifiOnly is set, and otherwise runs an EventUploadThread. setCycle changes the running task's
 * period in place, and starting any activity resets a lengthened cycle to the default by
 * rescheduling.
 */
package com.cydelor.common.eventcollector.auto;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.cydelor.common.eventcollector.auto.model.ClientInfo;
import com.cydelor.common.eventcollector.auto.model.EventInfo;
import com.cydelor.common.eventcollector.auto.storage.EventDbHelper;
import com.cydelor.common.eventcollector.auto.report.EventReporter;
import com.cydelor.common.eventcollector.auto.upload.EventUploadThread;
import com.cydelor.common.eventcollector.auto.upload.EventUploader;
import com.cydelor.common.eventcollector.auto.upload2.HeartbeatUploader;
import com.cydelor.common.network.NetworkHolder;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.NetworkUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.common.utils.UriUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Response;

public class AutoEventStatistics {

  /**
   * Filled at class load through getInstance, whose null check sees the field still null on that
   * first call.
   */
  private static volatile AutoEventStatistics instance = getInstance();
  public Application application;
  public EventUploader reporter;
  public EventDbHelper database;
  public int retryTime;
  /**
   * Activities between start and stop; isBackground is true when this list is empty.
   */
  private List<Activity> startedActivities = new ArrayList<>();
  private List<Activity> createdActivities = new ArrayList<>();
  boolean initialized = false;
  /**
   * Both in seconds: defaultCycle is the value passed to init, and cycleSeconds is the period
   * currently in use.
   */
  private int defaultCycle = 60;
  private int cycleSeconds = 60;
  private boolean wifiOnly = false;
  private String cacheDir;
  private String uid = "";
  private String sessionId;
  private Timer timer;
  private TimerTask heartbeatTask;
  /**
   * Cleared at the end of init, so it only blocks calls made while init is running; initialized is
   * not checked here.
   */
  boolean initializing = false;

  public static AutoEventStatistics getInstance() {
    if (null == instance) {
      synchronized (AutoEventStatistics.class) {
        if (null == instance) {
          instance = new AutoEventStatistics();
        }
      }
    }
    return instance;
  }

  public void init(final int time, Application application) {
    if (initializing) {
      return;
    }
    LogUtils.beginTrace("AutoEventStat");
    initializing = true;
    log("auto event init . cycle time = " + time + "s");
    this.defaultCycle = time;
    this.cycleSeconds = time;
    this.application = application;
    NetworkHolder.init(this.application);
    if (reporter == null) {
      // The uploader is posted to the UI thread, so it may still be null when the first heartbeat
      // fires; heartbeat then returns without uploading.
      DisplayUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          reporter = new HeartbeatUploader();
        }
      });
    }
    // Scheduled with the cycleSeconds value set just above.
    scheduleHeartbeat();
    new Thread(new Runnable() {

      @Override
      public void run() {
        LogUtils.beginTrace("AutoEventStat");
        AutoEventStatistics.this.database = new EventDbHelper(AutoEventStatistics.this.application);
        int count = database.count();
        // Over the limit the whole table is cleared, not trimmed.
        if (count >= 50000) {
          log(String
              .format(Locale.US, " database count %d > max %d", Integer.valueOf(count),
                  Integer.valueOf(50000)));
          database.clearAll();
          log("clear dataBase !!!");
        } else {
          log("database size = " + count);
        }
        LogUtils.endTrace("AutoEventStat");
      }
    }).run();
    sessionId = generateSessionId();
    if (StringUtils.isEmpty(sessionId)) {
      sessionId = "" + System.currentTimeMillis();
    }
    initialized = true;
    // A directory given through setCacheDir before init is kept; otherwise the external cache is
    // used when storage is mounted, else the internal cache.
    if (TextUtils.isEmpty(cacheDir)) {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
          && null != application.getExternalCacheDir()) {
        cacheDir = application.getExternalCacheDir().getAbsolutePath();
      } else if (null != application.getCacheDir()) {
        cacheDir = application.getCacheDir().getAbsolutePath();
      }
    }
    synchronized (AutoEventStatistics.this) {
      try {
        UriUtils.isFileExist(getInstance().getCacheDir());
      } catch (Exception e) {
        // ignored
      }
    }
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!createdActivities.contains(activity)) {
          createdActivities.add(activity);
        }
      }

      @Override
      public void onActivityStarted(Activity activity) {
        log("activity start : " + activity.getLocalClassName());
        if (!startedActivities.contains(activity)) {
          startedActivities.add(activity);
        }
        // Starting any activity undoes a cycle that setCycle lengthened.
        restoreCycleIfNeeded();
      }

      @Override public void onActivityResumed(Activity activity) {

      }

      @Override public void onActivityPaused(Activity activity) {

      }

      @Override
      public void onActivityStopped(Activity activity) {
        log("activity stop : " + activity.getLocalClassName());
        if (startedActivities.contains(activity)) {
          startedActivities.remove(activity);
        }
      }

      @Override public void onActivitySaveInstanceState(Activity activity,
          Bundle outState) {

      }

      @Override public void onActivityDestroyed(Activity activity) {
        if (createdActivities.contains(activity)) {
          createdActivities.remove(activity);
        }
      }
    });
    LogUtils.endTrace("AutoEventStat");
    initializing = false;
  }

  /**
   * Builds a new task and a new Timer each time, because a TimerTask cannot be scheduled twice and
   * a cancelled Timer accepts no more tasks.
   */
  private synchronized void scheduleHeartbeat() {
    if (heartbeatTask != null) {
      heartbeatTask.cancel();
      heartbeatTask = null;
    }
    heartbeatTask = new TimerTask() {
      @Override public void run() {
        heartbeat();
      }
    };
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }
    timer = new Timer();
    // First run after 10000 ms, then every cycleSeconds * 1000 ms, e.g. 60000 ms for a 60 s cycle;
    // schedule measures each delay from the end of the previous run.
    timer.schedule(heartbeatTask, 10000, cycleSeconds * 1000);
  }

  private void restoreCycleIfNeeded() {
    // Only a cycle longer than the default is reset; a shorter one stays.
    if (cycleSeconds > defaultCycle) {
      resetCycle();
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  public boolean hasDatabase() {
    return database != null;
  }

  /**
   * Four characters, each first assigned a class (upper case, lower case or digit) with equal
   * chance, followed by the current time in whole seconds, e.g. "Qa7z" plus that number.
   */
  private String generateSessionId() {
    char[] session = new char[4];
    for (int i = 0; i < 4; i++) {
      int tag = (int) (Math.random() * 3);
      if (tag == 0) {
        // Math.random() * 26 lies in [0, 26), so the cast yields 'A' to 'Z'; the lower-case and
        // digit branches work the same way.
        session[i] = (char) (Math.random() * 26 + 'A');
      } else if (tag == 1) {
        session[i] = (char) (Math.random() * 26 + 'a');
      } else {
        session[i] = (char) (Math.random() * 10 + '0');
      }
    }
    return new String(session) + TimeUtils.currentTimeMillis() / 1000;
  }

  public int getRetryTime() {
    return retryTime;
  }

  public synchronized void setRetryTime(int time) {
    log("save retry time :" + time);
    this.retryTime = time;
  }

  public AutoEventStatistics setCacheDir(String cacheDir) {
    this.cacheDir = cacheDir;
    return this;
  }

  public String getCacheDir() {
    return cacheDir;
  }

  public EventUploader getReporter() {
    return reporter;
  }

  public ClientInfo getClientInfo() {
    // Built anew on each call, so it carries the uid current at that moment.
    ClientInfo clientInfo = new ClientInfo(application);
    clientInfo.uid = uid;
    return clientInfo;
  }

  public void heartbeat() {
    if (reporter == null) {
      return;
    }
    // With no application set, the network checks are skipped.
    if (application != null && !NetworkUtils.isNetworkAvailable(application)) {
      EventReporter.reportNetworkFail("heartbeat/log", "no network");
      return;
    }
    // Blocks only when wifiOnly is true and the device is not on Wi-Fi.
    if (application != null && !NetworkUtils.isWifiConnected(application)
        && wifiOnly) {
      return;
    }
    new EventUploadThread().run();
  }

  public static void logEvent(String prefix, EventInfo info) {
    LogUtils.debug("AutoEventStat", prefix + " " + info.toString());
  }

  public static void log(String msg) {
    LogUtils.debug("AutoEventStat", msg);
  }

  public static void logResponse(Response response) {
    // Cases are tested in order: no response, error body, success body, then neither.
    if (response == null) {
      LogUtils.debug("AutoEventStat", "response is null");
    } else if (response.errorBody() != null) {
      String error;
      try {
        // Reading the error body consumes its stream; on IOException the exception text is logged
        // instead.
        error = response.errorBody().string();
      } catch (IOException e) {
        error = e.toString();
      }
      LogUtils.debug("AutoEventStat", "request error" + error);
    } else if (response.body() != null) {
      LogUtils.debug("AutoEventStat", "request success" + JsonUtils.toJson(response.body()));
    } else {
      LogUtils.debug("AutoEventStat", "request fail unknown");
    }
  }

  public AutoEventStatistics setUid(String uid) {
    this.uid = uid;
    return this;
  }

  public String getUid() {
    return uid;
  }

  public String getSessionId() {
    return sessionId;
  }

  public int getDefaultCycle() {
    return defaultCycle;
  }

  public int getCycle() {
    return cycleSeconds;
  }

  public boolean isBackground() {
    log("isBackground : " + CollectionUtils.isEmpty(startedActivities));
    // Relies on the callbacks registered in init, so before init it always reports true.
    return CollectionUtils.isEmpty(startedActivities);
  }

  // Changes the period of the running heartbeat task through reflection
  public synchronized void setCycle(int second) {
    try {
      // The lookup of TimerTask's private period field comes before cycleSeconds changes, so a
      // missing field leaves the cycle as it was.
      Field field = TimerTask.class.getDeclaredField("period");
      field.setAccessible(true);
      log("change period seconds from :" + cycleSeconds + " to " + second);
      cycleSeconds = second;
      // The period is stored in milliseconds, e.g. setCycle(300) stores 300000.
      field.set(heartbeatTask, cycleSeconds * 1000);
    } catch (IllegalAccessException ex) {
      ex.printStackTrace();
    } catch (NoSuchFieldException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Requires init to have scheduled a task and timer first; after a reset the next heartbeat comes
   * 10 s later and then once per default cycle.
   */
  public synchronized void resetCycle() {
    cycleSeconds = defaultCycle;
    heartbeatTask.cancel();
    timer.cancel();
    heartbeatTask = null;
    timer = null;
    scheduleHeartbeat();
  }
}
