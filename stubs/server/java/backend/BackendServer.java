// Stands in for the app's own backend (ChallengeApiService, LoginApi, LogApi, CountryApi hosts), a JDK HTTP server.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the app's server: a plain JDK HTTP server with Gson, state in
 * memory ({@link State}) seeded from stubs/server/seed.json.
 * <p>
 * Routes: {@link #route} registers an app endpoint, relative to the app's base path
 * (/social/, /selfie/ or /snap/), e.g. route("GET", "/v1/user/{uid}/settings", handler);
 * such routes are signed by default: headers uid + sign, sign = md5(path + "?token=" + token)
 * with or without the app prefix, else code 301. {@link #rootRoute} registers a path at the host
 * root (heartbeat/log, common/country/..., push/fetch), unsigned.
 * Each area adds its endpoints in its own file with {@code public static void register(BackendServer)},
 * listed in {@link #MODULES}.
 * <p>
 * Run: java -cp target/classes:gson.jar backend.BackendServer [port] [seed.json];
 * tests: BackendServer.start(0) ... url() ... stop().
 */
public final class BackendServer {

    /** Route files, registered in this order when their class exists. */
    private static final String[] MODULES = {
            "backend.ImRoutes",
            "backend.StartRoutes",
            "backend.GiftRoutes",
            "backend.MatchRoutes",
            "backend.ProfileRoutes",
            "backend.SettingsRoutes",
            "backend.ChatListRoutes",
            "backend.GiphyRoutes",
            "backend.ChatRoutes",
            "backend.PlaylandRoutes",
    };

    private static final String[] APPS = {"social", "selfie", "snap"};

    /** What an endpoint does: return a {@link Reply}, or any object to send as JSON. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    public enum Auth {
        /** Headers uid + sign must match the user's valid token; req.user is that user. */
        SIGN,
        /** No check (the handler may check on its own). */
        NONE
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean root;
        final Auth auth;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, boolean root, Auth auth, Handler handler) {
            this.method = method.toUpperCase();
            this.segments = split(pattern);
            this.root = root;
            this.auth = auth;
            this.handler = handler;
            int n = 0;
            for (String s : segments) {
                if (!s.startsWith("{")) {
                    n++;
                }
            }
            this.literals = n;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor;
    private final State state;
    private final boolean log;

    private BackendServer(int port, File seed) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        state = new State("http://127.0.0.1:" + http.getAddress().getPort(), seed);
        log = Boolean.getBoolean("backend.log");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        CoreRoutes.register(this);
        for (String module : MODULES) {
            registerModule(module);
        }
    }

    private void registerModule(String className) {
        Class<?> c;
        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            Method m = c.getMethod("register", BackendServer.class);
            m.invoke(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register " + className, e);
        }
    }

    /** Starts on the port (0: a free one) with the seed file of the system property backend.seed or stubs/server/seed.json. */
    public static BackendServer start(int port) throws IOException {
        return start(port, defaultSeed());
    }

    public static BackendServer start(int port, File seed) throws IOException {
        BackendServer server = new BackendServer(port, seed);
        server.http.start();
        return server;
    }

    static File defaultSeed() {
        String p = System.getProperty("backend.seed");
        return new File(p != null ? p : "stubs/server/seed.json");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8089: the value for the app's server.url setting. */
    public String url() {
        return state.baseUrl();
    }

    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** An app endpoint under /social/ (/selfie/, /snap/), signed. */
    public void route(String method, String pattern, Handler handler) {
        route(method, pattern, Auth.SIGN, handler);
    }

    public void route(String method, String pattern, Auth auth, Handler handler) {
        routes.add(new Route(method, pattern, false, auth, handler));
    }

    /** An endpoint at the host root (no app prefix), unsigned. */
    public void rootRoute(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, Auth.NONE, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String fullPath = ex.getRequestURI().getPath();
        Reply reply;
        try {
            reply = answer(ex, method, fullPath);
        } catch (Throwable t) {
            t.printStackTrace();
            reply = Reply.fail(Reply.SERVER_ERROR, String.valueOf(t));
        }
        if (log) {
            System.out.println("[backend] " + method + " " + ex.getRequestURI() + " -> " + describe(reply));
        }
        byte[] out = reply.bytes != null ? reply.bytes
                : Json.GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply answer(HttpExchange ex, String method, String fullPath) throws Exception {
        String[] segs = split(fullPath);
        String app = "";
        String[] appSegs = null;
        for (String a : APPS) {
            if (segs.length > 0 && segs[0].equals(a)) {
                app = "/" + a;
                appSegs = new String[segs.length - 1];
                System.arraycopy(segs, 1, appSegs, 0, appSegs.length);
            }
        }
        Route best = null;
        for (Route r : routes) {
            String[] target = r.root ? segs : appSegs;
            if (target != null && r.method.equals(method) && matches(r, target)
                    && (best == null || r.literals > best.literals)) {
                best = r;
            }
        }
        if (best == null) {
            return Reply.status(404, Reply.obj("c", Reply.NOT_FOUND, "d", null, "m", "no such api: " + method + " " + fullPath));
        }
        String path = best.root ? fullPath : fullPath.substring(app.length());
        Req req = new Req(this, ex, best.root ? "" : app, path);
        String[] target = best.root ? segs : appSegs;
        for (int i = 0; i < target.length; i++) {
            String s = best.segments[i];
            if (s.startsWith("{")) {
                req.params.put(s.substring(1, s.length() - 1), target[i]);
            }
        }
        Object result;
        synchronized (state) {
            if (best.auth == Auth.SIGN) {
                req.user = state.checkSign(req.header("uid"), req.header("sign"), req.fullPath, req.path);
                if (req.user == null) {
                    return Reply.tokenInvalid();
                }
                req.user.lastActive = state.now();
            }
            result = best.handler.handle(req);
        }
        if (result instanceof Reply) {
            return (Reply) result;
        }
        return result == null ? Reply.ok(null) : Reply.json(result);
    }

    private static boolean matches(Route r, String[] segs) {
        if (r.segments.length != segs.length) {
            return false;
        }
        for (int i = 0; i < segs.length; i++) {
            if (!r.segments[i].startsWith("{") && !r.segments[i].equals(segs[i])) {
                return false;
            }
        }
        return true;
    }

    private static String[] split(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private static String describe(Reply r) {
        if (r.bytes != null) {
            return r.status + " " + r.contentType + " " + r.bytes.length + " bytes";
        }
        String s = Json.GSON.toJson(r.json);
        return r.status + " " + (s.length() > 300 ? s.substring(0, 300) + "..." : s);
    }

    /** java backend.BackendServer [port, default 8089] [seed file]. */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (System.getProperty("backend.log") == null) {
            System.setProperty("backend.log", "true");
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File seed = args.length > 1 ? new File(args[1]) : defaultSeed();
        BackendServer server = start(port, seed);
        System.out.println("backend stand-in listening on " + server.url() + " (seed " + seed + ")");
        System.out.println("point the app at it with -Dserver.url=" + server.url());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }
}
