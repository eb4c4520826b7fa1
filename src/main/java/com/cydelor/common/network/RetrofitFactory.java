package com.cydelor.common.network;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit instances of every server api, and signs request paths.
 * <p>
 * When the system property {@code server.url} is set (e.g. http://127.0.0.1:8089), the scheme,
 * host and port of every base URL are replaced with it; the base URL's path stays.
 */
public class RetrofitFactory {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static OkHttpClient client;
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());

    private static final Map<String, Retrofit> retrofits = new HashMap<>();

    /**
     * One shared instance per (rewritten) base URL.
     */
    public static synchronized Retrofit getRetrofit(String baseUrl) {
        String url = resolveBaseUrl(baseUrl);
        Retrofit retrofit = retrofits.get(url);
        if (retrofit == null) {
            retrofit = build(url);
            retrofits.put(url, retrofit);
        }
        return retrofit;
    }

    /**
     * A new instance on every call.
     */
    public static Retrofit createRetrofit(String baseUrl) {
        return build(resolveBaseUrl(baseUrl));
    }

    private static Retrofit build(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks on the main thread, as Retrofit gives them on Android
                .callbackExecutor(MAIN::post)
                .build();
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new LoggingInterceptor())
                    .build();
        }
        return client;
    }

    /**
     * Applies the {@code server.url} setting: its scheme, host and port, the base URL's path.
     */
    static String resolveBaseUrl(String baseUrl) {
        String server = System.getProperty("server.url");
        if (server == null || server.isEmpty()) {
            return baseUrl;
        }
        HttpUrl target = HttpUrl.parse(server);
        HttpUrl base = HttpUrl.parse(baseUrl);
        if (target == null || base == null) {
            return baseUrl;
        }
        return base.newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build()
                .toString();
    }

    /**
     * Signature of a request: the md5 of the path with its "?token=" part.
     */
    public static String sign(String content) {
        return md5(content);
    }

    public static String sign(String path, String token) {
        return sign(path + "?token=" + token);
    }

    public static String getSign(String content) {
        return sign(content);
    }

    /**
     * Lower-case hex md5 of the UTF-8 bytes; null for null.
     */
    public static String md5(String content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(UTF8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
