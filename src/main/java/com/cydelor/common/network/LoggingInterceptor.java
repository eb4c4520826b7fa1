/*
 * OkHttp interceptor that records each call as one framed text block and hands it to a Logger, by
 * default LogUtils with tag RetrofitNetwork. intercept writes the request line and headers, plus
 * the body text for plaintext unencoded bodies. It then proceeds the chain, times it, and appends
 * status, headers and the response body. Everything is built in a single StringBuilder and logged
 * once per call, so concurrent calls do not interleave lines, and a failed proceed is logged
 * before the exception is rethrown.
 */
package com.cydelor.common.network;

import com.cydelor.common.utils.LogUtils;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.logging.HttpLoggingInterceptor;
import okio.Buffer;
import okio.BufferedSource;

public class LoggingInterceptor implements Interceptor {

    /**
     * Output sink for the assembled block; pass a custom Logger to the second constructor to
     * redirect it.
     */
    public interface Logger {

        Logger DEFAULT = new Logger() {
            @Override
            public void log(String message) {
                LogUtils.d("RetrofitNetwork", message);
            }
        };

        void log(String message);
    }

    private final Logger logger;
    /**
     * Starts at BODY and is only assigned here, so within this class each call logs both headers
     * and bodies.
     */
    private volatile HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public LoggingInterceptor() {
        this(Logger.DEFAULT);
    }

    public LoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        HttpLoggingInterceptor.Level level = this.level;

        Request request = chain.request();
        if (level == HttpLoggingInterceptor.Level.NONE) {
            return chain.proceed(request);
        }

        // BODY implies headers as well, so with BODY both flags are true.
        boolean logBody = level == HttpLoggingInterceptor.Level.BODY;
        boolean logHeaders = logBody || level == HttpLoggingInterceptor.Level.HEADERS;

        StringBuilder interceptorSb = new StringBuilder();

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        interceptorSb.append(" \n");
        interceptorSb.append("==================================================RequestStart==================================================");
        interceptorSb.append("\n");

        // connection() is null for an application interceptor; the protocol is then left off the
        // start line.
        Connection connection = chain.connection();
        String requestStartMessage = "--> " + request.method() + ' ' + request.url() +
                (connection != null ? " " + connection.protocol() : "");
        // Without header logging the body size goes on the start line instead, for example "-->
        // POST /x (120-byte body)".
        if (!logHeaders && hasRequestBody) {
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }

        interceptorSb.append("| ");
        interceptorSb.append(requestStartMessage);
        interceptorSb.append("\n");

        if (logHeaders) {
            if (hasRequestBody) {
                // Request body headers are only present when installed as a network interceptor. Force
                // them to be included (when available) so their values are known.
                if (requestBody.contentType() != null) {
                    interceptorSb.append("| ");
                    interceptorSb.append("Content-Type: ");
                    interceptorSb.append(requestBody.contentType());
                    interceptorSb.append("\n");
                }
                // -1 means the length is unknown, as for a streamed body, so the Content-Length
                // line is skipped.
                if (requestBody.contentLength() != -1) {
                    interceptorSb.append("| ");
                    interceptorSb.append("Content-Length: ");
                    interceptorSb.append(requestBody.contentLength());
                    interceptorSb.append("\n");
                }
            }

            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    interceptorSb.append("| ");
                    interceptorSb.append(name);
                    interceptorSb.append(": ");
                    interceptorSb.append(headers.value(i));
                    interceptorSb.append("\n");
                }
            }

            // There are three endings: no body to print, a body with a non-identity
            // Content-Encoding, or a body copied out and printed when isPlaintext accepts it.
            if (!logBody || !hasRequestBody) {
                interceptorSb.append("| ");
                interceptorSb.append("--> END ");
                interceptorSb.append(request.method());
                interceptorSb.append("\n");
            } else if (isBodyEncoded(request.headers())) {
                interceptorSb.append("| ");
                interceptorSb.append("--> END ");
                interceptorSb.append(request.method());
                interceptorSb.append(" (encoded body omitted)");
                interceptorSb.append("\n");
            } else {
                Buffer buffer = new Buffer();
                // writeTo serialises the body into a local buffer used only for logging.
                requestBody.writeTo(buffer);

                Charset charset = UTF8_CHARSET;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    // A charset in Content-Type wins; UTF-8 is used when none is declared, as with
                    // plain application/json.
                    charset = contentType.charset(UTF8_CHARSET);
                }

                if (isPlaintext(buffer)) {
                    interceptorSb.append("| ");
                    interceptorSb.append("RequestParams: ");
                    // readString consumes the local buffer, which is not used again.
                    interceptorSb.append(buffer.readString(charset));
                    interceptorSb.append("\n");

                    interceptorSb.append("| ");
                    interceptorSb.append("--> END ");
                    interceptorSb.append(request.method());
                    interceptorSb.append(" (");
                    interceptorSb.append(requestBody.contentLength());
                    interceptorSb.append("-byte body)");
                    interceptorSb.append("\n");
                } else {
                    interceptorSb.append("| ");
                    interceptorSb.append("--> END ");
                    interceptorSb.append(request.method());
                    interceptorSb.append(" (binary ");
                    interceptorSb.append(requestBody.contentLength());
                    interceptorSb.append("-byte body omitted)");
                    interceptorSb.append("\n");
                }
            }
        }

        interceptorSb.append("| ");
        interceptorSb.append("\n");

        // Timing covers only chain.proceed, so building the request log above is not counted.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            interceptorSb.append("| ");
            interceptorSb.append("\n");
            interceptorSb.append("| ");
            interceptorSb.append("<-- HTTP FAILED: " + e);
            interceptorSb.append("\n");
            interceptorSb.append("==================================================RequestEnd==================================================");
            interceptorSb.append("\n");

            logger.log(interceptorSb.toString());

            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        // -1 means unknown length and shows as "unknown-length" in the status line when headers
        // are not logged.
        long contentLength = responseBody.contentLength();
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        interceptorSb.append("| ");
        interceptorSb.append("<-- ");
        interceptorSb.append(response.code());
        // An empty reason phrase, as HTTP/2 responses have, is dropped rather than leaving a stray
        // space.
        interceptorSb.append(response.message().isEmpty() ? "" : ' ' + response.message());
        interceptorSb.append(' ');
        interceptorSb.append(response.request().url());
        interceptorSb.append(" (");
        interceptorSb.append(tookMs);
        interceptorSb.append("ms");
        interceptorSb.append(logHeaders ? "" : ", " + bodySize + " body");
        interceptorSb.append(')');
        interceptorSb.append("\n");

        if (logHeaders) {
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                interceptorSb.append("| ");
                interceptorSb.append(headers.name(i));
                interceptorSb.append(": ");
                interceptorSb.append(headers.value(i));
                interceptorSb.append("\n");
            }

            // hasBody rules out bodies HTTP does not allow, such as the reply to a HEAD request or
            // a 204 or 304 status.
            if (!logBody || !HttpHeaders.hasBody(response)) {
                interceptorSb.append("| ");
                interceptorSb.append("<-- END HTTP");
                interceptorSb.append("\n");
            } else if (isBodyEncoded(response.headers())) {
                interceptorSb.append("| ");
                interceptorSb.append("<-- END HTTP (encoded body omitted)");
                interceptorSb.append("\n");
            } else {
                BufferedSource source = responseBody.source();
                source.request(Long.MAX_VALUE); // Buffer the entire body.
                // buffer() is the source's own buffer, so it must not be consumed here; the caller
                // later reads the same bytes from responseBody.
                Buffer buffer = source.buffer();

                Charset charset = UTF8_CHARSET;
                MediaType contentType = responseBody.contentType();
                if (contentType != null) {
                    charset = contentType.charset(UTF8_CHARSET);
                }

                // A binary body closes the block here with its own RequestEnd line and returns
                // early, skipping the shared footer below.
                if (!isPlaintext(buffer)) {
                    interceptorSb.append("| ");
                    interceptorSb.append("<-- END HTTP (binary ");
                    interceptorSb.append(buffer.size());
                    interceptorSb.append("-byte body omitted)");
                    interceptorSb.append("\n");
                    interceptorSb.append("==================================================RequestEnd==================================================");
                    interceptorSb.append("\n");

                    logger.log(interceptorSb.toString());

                    return response;
                }

                // Only a body known to be empty (contentLength 0) skips the text; an unknown
                // length of -1 still prints the buffered content.
                if (contentLength != 0) {
                    interceptorSb.append("| ");
                    interceptorSb.append("ResponseBody: ");
                    // clone() reads from a copy, leaving the original buffer full for the real
                    // consumer of the response.
                    interceptorSb.append(buffer.clone().readString(charset));
                    interceptorSb.append("\n");
                }

                interceptorSb.append("| ");
                interceptorSb.append("<-- END HTTP (");
                interceptorSb.append(buffer.size());
                interceptorSb.append("-byte body)");
                interceptorSb.append("\n");
            }
        }

        interceptorSb.append("==================================================RequestEnd==================================================");
        interceptorSb.append("\n");

        logger.log(interceptorSb.toString());

        return response;
    }

    /**
     * Samples at most the first 64 bytes and at most 16 code points. A body such as {"a":1}
     * passes, while one starting with byte 0x00 decodes to U+0000, a control character that is not
     * whitespace, and is judged binary. Newlines and tabs are control characters but also
     * whitespace, so they pass.
     */
    private static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    /**
     * Any Content-Encoding other than identity, such as gzip, counts as encoded and keeps the body
     * out of the log; a missing header counts as not encoded.
     */
    private boolean isBodyEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

}
