package com.cydelor.common.utils;

import android.util.Log;

import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgImage;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.push.im.server.ChatMsgVoice;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Gson conversions. Text that is not valid JSON for the type gives null.
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * ChatMessageModel.mChatMsg is an interface, so Gson can't read it back by itself: it is read
     * as the class its msgType names (1 text, 4 image, 6 voice), as MessageHistoryUtil reads
     * msg_body. Friends kept as JSON carry their recent message this way.
     */
    private static final TypeAdapterFactory CHAT_CONTENT = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            if (type.getRawType() != ChatMessageModel.class) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = JsonParser.parseReader(in);
                    JsonElement content = tree.isJsonObject() ? tree.getAsJsonObject().remove("mChatMsg") : null;
                    T value = delegate.fromJsonTree(tree);
                    if (value != null && content != null && content.isJsonObject()) {
                        ChatMessageModel model = (ChatMessageModel) value;
                        if (model.msgType == 1) {
                            model.mChatMsg = gson.fromJson(content, ChatMsgText.class);
                        } else if (model.msgType == 4) {
                            model.mChatMsg = gson.fromJson(content, ChatMsgImage.class);
                        } else if (model.msgType == 6) {
                            model.mChatMsg = gson.fromJson(content, ChatMsgVoice.class);
                        }
                    }
                    return value;
                }
            };
        }
    };

    private static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(CHAT_CONTENT).create();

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
