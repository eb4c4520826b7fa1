package com.cydelor.testing;

import android.os.Looper;

import org.robolectric.Shadows;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.State;
import backend.User;

/** Starts the backend stand-in once per test JVM and points the app at it (server.url). */
public final class TestBackend {

    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer start() {
        if (server == null) {
            try {
                server = BackendServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("server.url", server.url());
        }
        return server;
    }

    /** An account with name, gender, birthday, head image and a token, as a person using the app has. */
    public static User newUser(String name, int gender) {
        State st = start().state();
        synchronized (st) {
            User u = st.createUser();
            u.userName = name;
            u.gender = gender;
            u.birthTime = 631152000000L;
            u.headImg = server.url() + "/images/user" + (gender == 1 ? 2 : 1) + ".png";
            st.issueToken(u);
            return u;
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    public static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
