// Stands in for the app's backend (see BackendServer): what one endpoint answers.
package backend;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An answer: JSON (any object Gson writes) or raw bytes, with an HTTP status.
 * Handlers may also return a plain object: it is written as JSON with status 200.
 */
public final class Reply {
    /** Code of success, and of an invalid token / sign (ResponseCallback.accountException). */
    public static final int OK = 200, TOKEN_INVALID = 301, BAD_PARAM = 302, NOT_FOUND = 402, SERVER_ERROR = 500;

    final int status;
    final String contentType;
    final Object json;
    final byte[] bytes;

    private Reply(int status, String contentType, Object json, byte[] bytes) {
        this.status = status;
        this.contentType = contentType;
        this.json = json;
        this.bytes = bytes;
    }

    /** The shape of server.response.BaseResponseModel / login UserBaseModel: {c, d, m}. */
    public static Reply of(int c, Object d, String m) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("c", c);
        body.put("d", d);
        body.put("m", m);
        return json(body);
    }

    public static Reply ok(Object data) {
        return of(OK, data, "success");
    }

    public static Reply fail(int code, String message) {
        return of(code, null, message);
    }

    public static Reply tokenInvalid() {
        return fail(TOKEN_INVALID, "token invalid, need login");
    }

    public static Reply badParam(String message) {
        return fail(BAD_PARAM, message);
    }

    /** Any JSON value, as is (e.g. the push queue's array). */
    public static Reply json(Object value) {
        return new Reply(200, "application/json; charset=UTF-8", value, null);
    }

    public static Reply bytes(String contentType, byte[] data) {
        return new Reply(200, contentType, null, data);
    }

    public static Reply status(int httpStatus, Object json) {
        return new Reply(httpStatus, "application/json; charset=UTF-8", json, null);
    }

    /** Small helper for building JSON objects inline: obj("a", 1, "b", "x"). */
    public static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.add((String) keyValues[i], Json.GSON.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }
}
