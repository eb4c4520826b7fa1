/*
 * Runs one upload pass on its own thread: it loads the oldest page of stored events, adjusts the
 * shared upload cycle by foreground or background state, then sends a trimmed batch on a bounded
 * pool. On success the sent time range is deleted; on failure a shared retry count grows until the
 * range is discarded. A full page of 100 starts another pass, so a backlog drains page by page.
 */
package com.cydelor.common.eventcollector.auto.upload;

import com.cydelor.common.eventcollector.EventCollector;
import com.cydelor.common.eventcollector.auto.AutoEventStatistics;
import com.cydelor.common.eventcollector.auto.model.EventInfo;
import com.cydelor.common.eventcollector.auto.storage.EventStore;
import com.cydelor.common.eventcollector.auto.report.EventReporter;
import com.cydelor.common.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EventUploadThread extends Thread {
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered by one counter starting at 1, shared by every thread the pool
            // creates.
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    private static BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(200);
    /**
     * Four threads stay alive and up to 200 tasks wait in the queue; more threads, up to eight,
     * start only once the queue is full, and beyond that execute throws
     * RejectedExecutionException, caught in uploadEvents. Extra threads exit after one idle
     * second.
     */
    private static Executor executor = new ThreadPoolExecutor(4, 8, 1, TimeUnit.SECONDS, queue, threadFactory);

    public EventUploadThread() {
        super("UploadThread");
    }



    @Override
    public void run() {
        AutoEventStatistics.log("upload thread start");
        uploadPending();
    }

    protected void uploadPending() {
        EventStore.loadEvents(new EventStore.LoadCallback() {
            @Override
            public void onEventsLoaded(List<EventInfo> events) {
                if (CollectionUtils.isEmpty(events)) {
                    events = new ArrayList<>();
                }

                // In background the cycle doubles while below 900 and the page holds at most 10
                // events, then jumps to 1800 once it is 900 or more: 300 goes to 600, 1200, then
                // 1800. In foreground a cycle above the default is reset to the default.
                int cycle = AutoEventStatistics.getInstance().getCycle();
                if (AutoEventStatistics.getInstance().isBackground()) {
                    if (cycle < 15 * 60) {
                        if (events.size() <= 10) {
                            AutoEventStatistics.getInstance().setCycle(cycle * 2);
                        }
                    } else if (cycle < 30 * 60) {
                        AutoEventStatistics.getInstance().setCycle(30 * 60);
                    }
                } else {
                    if (cycle > AutoEventStatistics.getInstance().getDefaultCycle()) {
                        AutoEventStatistics.getInstance().setCycle(AutoEventStatistics.getInstance().getDefaultCycle());
                    }
                }
                uploadEvents(events);
            }
        });
    }


    /**
     * With no events, from and to stay 0 and an empty batch is still sent.
     */
    private void uploadEvents(final List<EventInfo> events) {
        try {
            final List<EventInfo> batch = new ArrayList<>(events);
            long s = 0;
            long e = 0;
            if (!CollectionUtils.isEmpty(events)) {
                s = events.get(0).time;
                e = events.get(events.size() - 1).time;
                // A full page may end partway through the rows sharing its last time, so those
                // rows are left for the next load unless the whole page shares one time.
                if (events.size() >= 100 && s != e) {
                    // The loop cannot empty the batch, since the first event's time s differs from
                    // e. A page running from time 10 to 50 whose last three rows are at 50 sends
                    // 97 rows and ends the delete range at the 97th row's time.
                    while (batch.get(batch.size() - 1).time == e) {
                        batch.remove(batch.size() - 1);
                    }
                    e = batch.get(batch.size() - 1).time;
                }
            }
            final long from = s;
            final long to = e;

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    EventCollector.logEvent(AutoEventStatistics.getInstance().application, "penny_upload_event");
                    AutoEventStatistics.getInstance().getReporter().upload(batch, new EventUploader.UploadCallback() {
                        @Override
                        public void onSuccess() {
                            AutoEventStatistics.getInstance().setRetryTime(0);
                            AutoEventStatistics.log("upload server success ");
                            AutoEventStatistics.log("delete event from :" + from + " to : " + to);
                            // The range delete removes every stored row with a time in it,
                            // including rows saved with such times after this load.
                            EventStore.deleteRange(from, to);
                            // The check uses the loaded page size, not the trimmed batch, so any
                            // full page starts the next pass.
                            if (events.size() >= 100) {
                                uploadPending();
                            }
                        }

                        @Override
                        public void onFailure(int error) {
                            if (error == 2) {
                                // error 2 is neither counted nor retried
                                return;
                            }
                            // The retry count is shared across batches, not kept per range: counts
                            // 0, 1 and 2 are incremented, and a failure seen at count 3 resets it
                            // to 0, deletes the range and reports the discard.
                            int retry = AutoEventStatistics.getInstance().getRetryTime();
                            if (retry >= 3) {
                                AutoEventStatistics.getInstance().setRetryTime(0);
                                AutoEventStatistics.log("upload server fail too many times , give up !!!!");
                                AutoEventStatistics.log("delete event from :" + from + " to : " + to);
                                EventStore.deleteRange(from, to);
                                Map<String, String> map = new HashMap<>();
                                map.put("from", "" + from);
                                map.put("to", "" + to);
                                EventReporter.reportClick("discarded_event_data", map);
                            } else {
                                AutoEventStatistics.getInstance().setRetryTime(retry + 1);
                            }

                            if (events.size() >= 100) {
                                uploadPending();
                            }

                            AutoEventStatistics.log("upload server fail. errorCode : " + error);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            AutoEventStatistics.log("upload server fail. errorCode : too many upload task");
        }
    }
}
