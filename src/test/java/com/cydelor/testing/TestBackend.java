package com.cydelor.testing;

import android.os.Looper;

import com.cydelor.challenge.R;
import com.cydelor.challenge.vote.MatchActivity;
import com.cydelor.sweetchat.MainActivity;

import org.robolectric.Shadows;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /**
     * The account the Facebook and Google sign-in stand-ins complete with, given as the lines of a
     * stubs/signin.properties file (the system property signin.properties names the file written).
     */
    public static void signInAccount(String properties) throws IOException {
        File account = File.createTempFile("signin", ".properties");
        Files.write(account.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        System.setProperty("signin.properties", account.getPath());
    }

    /**
     * Starts the app as a new process and signs in on its login screen with Facebook as that user
     * (the sign-in stand-in's account bound to it on the server); returns once the main screen is on top.
     */
    public static AppRunner signIn(User user) throws IOException {
        String facebookId = "8" + System.nanoTime();
        start().state().bindIdentity(user, 1, facebookId);
        signInAccount("id=" + facebookId + "\nname=" + user.userName + "\ntoken=EAAG" + user.uid + "\n");
        try {
            AppProcess.fresh();
            AppRunner app = AppRunner.launch(MainActivity.class);
            app.settle();
            app.top().findViewById(R.id.fl_login_facebook).performClick();
            app.until(() -> app.top() instanceof MatchActivity);
            return app;
        } finally {
            System.clearProperty("signin.properties");
        }
    }

    /** An app endpoint (/social + path) called by a user's app, signed as the app signs with that user's token. */
    public static JsonElement callAs(User user, String method, String pathAndQuery, String body) {
        String sign = State.md5("/social" + pathAndQuery.split("\\?")[0] + "?token=" + user.token);
        return http(method, "/social" + pathAndQuery, body, "uid", user.uid, "sign", sign);
    }

    /** Calls the backend stand-in with those headers; the answer parsed as JSON. */
    public static JsonElement http(String method, String path, String body, String... headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(start().url() + path).openConnection();
            c.setRequestMethod(method);
            for (int i = 0; i < headers.length; i += 2) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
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
