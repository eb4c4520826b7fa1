package com.cydelor.common.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson conversions. Text that is not valid JSON for the type gives null.
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * A string as a quoted, escaped JSON string.
     */
    public static String toJsonString(String text) {
        return gson.toJson(text);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            Log.w(TAG, "fromJson " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A JSON array as an ArrayList of type.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        try {
            return gson.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
        } catch (JsonParseException e) {
            Log.w(TAG, "fromJsonList " + type.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    public static <T> List<T> parseList(String json, Class<T> type) {
        return fromJsonList(json, type);
    }

    /**
     * The JSON indented for reading; the text unchanged when it is not JSON.
     */
    public static String format(String json) {
        try {
            return new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json));
        } catch (JsonParseException e) {
            return json;
        }
    }
}
