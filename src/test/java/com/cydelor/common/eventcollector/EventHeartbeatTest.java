/*
 * Checks that one tracked event goes from the local store to the backend and then leaves the
 * store. The test starts from a reset process and signs in. It waits until the statistics have a
 * database and the signed-in uid, since the upload check matches on that uid. It then tracks one
 * event and waits until the store holds it, runs one heartbeat, and polls the backend's logs and
 * the store. storedEvents reads the store through its asynchronous callback, and stored and
 * uploaded serve as polling conditions for AppRunner.until.
 */
package com.cydelor.common.eventcollector;

import static org.junit.Assert.assertTrue;

import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.R;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.common.eventcollector.auto.AutoEventStatistics;
import com.cydelor.common.eventcollector.auto.model.EventInfo;
import com.cydelor.common.eventcollector.auto.storage.EventStore;
import com.cydelor.sweetchat.MainActivity;
import com.cydelor.testing.AppProcess;
import com.cydelor.testing.AppRunner;
import com.cydelor.testing.TestBackend;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.State;

/**
 * Events the app tracks are stored (EventReporter, event.db); the heartbeat uploads them
 * (HeartbeatUploader, LogApi) to the server, which keeps them, and the local store is emptied.
 */
@RunWith(RobolectricTestRunner.class)
public class EventHeartbeatTest {

    @BeforeClass
    public static void backend() {
        // Runs once before the class's tests, so the app's requests have a server to reach.
        TestBackend.start();
    }

    @Test
    public void heartbeatUploadsTheStoredEventsAndEmptiesTheStore() throws Exception {
        // Clears static state left by earlier tests in this JVM, such as the last-click time, so
        // the login tap below is not dropped as a repeated tap.
        AppProcess.fresh();
        AppRunner app = AppRunner.launch(MainActivity.class);
        app.settle();
        // signed in on the login screen (Facebook stand-in): the statistics start in that same process
        app.top().findViewById(R.id.fl_login_facebook).performClick();
        // until steps the main looper and sleeps 20 ms per round, failing after 10 s if no user
        // appears.
        app.until(() -> UserManager.getInstance().getCurrentUser() != null);
        String uid = UserManager.getInstance().getCurrentUser().uid;
        AutoEventStatistics statistics = AutoEventStatistics.getInstance();
        // Both conditions are needed: a database to store events in, and the uid of this login
        // rather than a leftover one.
        app.until(() -> statistics.hasDatabase() && uid.equals(statistics.getUid()));
        app.settle();

        Map<String, String> params = new HashMap<>();
        params.put("button", "like");
        // The event name is the marker that both stored and uploaded search for.
        ChallengeSdk.trackEventWithMap("card_click", "heartbeat_check", params);
        // Without this wait the heartbeat could run before the event reaches the store and upload
        // nothing.
        app.until(() -> stored(statistics, "heartbeat_check"));

        statistics.heartbeat(); // what the heartbeat timer runs each cycle
        // The same start() call gives the backend whose State is read for the logs.
        State server = TestBackend.start().state();
        app.until(() -> uploaded(server, uid));
        // The server having the log is not enough; the local copy must also be removed afterwards.
        app.until(() -> !stored(statistics, "heartbeat_check"));
        // Stronger than the previous wait: no event at all may remain, not only the tracked one.
        assertTrue(storedEvents().isEmpty());
    }

    /** The stored events, read the way the uploader reads them (EventStore's queue, oldest first). */
    private static List<EventInfo> storedEvents() throws InterruptedException {
        final List<EventInfo> events = new ArrayList<>();
        // The load reports through a callback, so the latch makes this read wait for it.
        final CountDownLatch loaded = new CountDownLatch(1);
        EventStore.loadEvents(new EventStore.LoadCallback() {
            @Override
            public void onEventsLoaded(List<EventInfo> stored) {
                events.addAll(stored);
                loaded.countDown();
            }
        });
        // The result of await is ignored, so if no callback comes within 5 s the list is returned
        // as it was then.
        loaded.await(5, TimeUnit.SECONDS);
        return events;
    }

    private static boolean stored(AutoEventStatistics statistics, String name) throws InterruptedException {
        for (EventInfo event : storedEvents()) {
            if (name.equals(event.eventName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean uploaded(State server, String uid) {
        // The log list is iterated while holding the State object's monitor.
        synchronized (server) {
            for (JsonObject log : server.logs()) {
                // uid and log are matched as substrings of their JSON text, so a quoted or nested
                // value still matches.
                if ("heartbeat".equals(log.get("kind").getAsString()) && log.get("uid").toString().contains(uid)
                        && log.get("log").toString().contains("heartbeat_check")) {
                    return true;
                }
            }
        }
        return false;
    }
}
