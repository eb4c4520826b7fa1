/*
 * Static front for the events database held by AutoEventStatistics: saveEvent, deleteRange and
 * loadEvents each queue one task on the shared single-thread executor, and each task checks
 * hasDatabase before touching the table, so work asked for while there is no database is dropped.
 * The date formats and the log file name are fixed when the class loads.
 */
package com.cydelor.common.eventcollector.auto.storage;

import com.cydelor.common.eventcollector.auto.AutoEventStatistics;
import com.cydelor.common.eventcollector.auto.model.EventInfo;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every database call runs on this one-thread executor while holding the class lock, so inserts,
 * range deletes and loads never run at the same time, and each runs in the order it was asked for:
 * a load asked for after a delete never sees the deleted rows.
 */
public abstract class EventStore {
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS", Locale.getDefault());
    /**
     * Computed once at class load, so todayDate and logFileName keep the launch day for the whole
     * process, even after midnight passes.
     */
    public static final String todayDate = dayFormat.format(new Date(TimeUtils.currentTimeMillis()));

    public static final String logFileName = "MonitorLog" + todayDate + ".txt";


    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Events are dropped at once when statistics are not initialized. The session id is set on the
     * caller's thread before queueing, so it reflects the session at the moment of the call, not
     * at the moment of the insert.
     */
    public static void saveEvent(final EventInfo info) {
        if (!AutoEventStatistics.getInstance().isInitialized()) {
            return;
        }
        info.session = AutoEventStatistics.getInstance().getSessionId();
        AutoEventStatistics.logEvent("save event log", info);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (EventStore.class) {
                    if (AutoEventStatistics.getInstance().hasDatabase()) {
                        AutoEventStatistics.getInstance().database.insertEvent(info);
                    }
                }
            }
        });
    }

    /**
     * Removes every row whose time falls between startTime and endTime, both ends included.
     */
    public static void deleteRange(final long startTime, final long endTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (EventStore.class) {
                    if (AutoEventStatistics.getInstance().hasDatabase()) {
                        AutoEventStatistics.getInstance().database.deleteRange(startTime, endTime);
                    }
                }
            }
        });

    }


    /**
     * The callback runs on the executor thread while the class lock is held and may get an empty
     * list; it is not called at all when there is no database. Tasks it queues on this executor
     * start only after it returns.
     */
    public static void loadEvents(final LoadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (EventStore.class) {
                    List<EventInfo> infos = null;
                    if (AutoEventStatistics.getInstance().hasDatabase()) {
                        infos = AutoEventStatistics.getInstance().database.queryEvents();
                        if (!CollectionUtils.isEmpty(infos)) {
                            long eTime = infos.get(infos.size()-1).time;
                            AutoEventStatistics.log(String.format(Locale.US,"load event from : %d  to : %d size : %d ", infos.get(0).time, eTime, infos.size()));
                        } else {
                            AutoEventStatistics.log("event is empty");
                        }
                        if (callback != null) {
                            callback.onEventsLoaded(infos);
                        }
                    }
                }
            }
        });
    }

    public interface LoadCallback {
        void onEventsLoaded(List<EventInfo> events);
    }
}
