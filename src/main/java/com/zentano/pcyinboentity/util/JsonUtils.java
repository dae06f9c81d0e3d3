/*
 * Wraps one shared Gson instance for converting objects and lists, and uses JsonParser to read a
 * single top-level field as text or as a long. The class-based parseJson catches errors and
 * returns null. The Type-based overload and parseJsonArray let Gson's exceptions reach the caller.
 */
package com.zentano.pcyinboentity.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUtils {

    private static final Gson gson = new Gson();

    public static <T> T parseJson(String json, Class<T> classOfT) {
        // Null or empty json returns null without calling Gson; any parse failure is logged and
        // also returns null.
        if (!TextUtils.isEmpty(json)) {
            try {
                return gson.fromJson(json, classOfT);
            } catch (Exception e) {
                Log.e("parseJson", e.toString());
                return null;
            }
        }
        return null;
    }

    public static <T> T parseJson(String json, Type type) {
        // There is no guard here, so malformed json throws JsonSyntaxException to the caller.
        return gson.fromJson(json, type);
    }

    /**
     * The element class is passed in, as T itself is erased, so Gson builds elements of that
     * class.
     */
    public static <T> List<T> parseJsonArray(String json, Class<T> classOfT) {
        Type type = TypeToken.getParameterized(List.class, classOfT).getType();
        return gson.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }


    /**
     * 从json中获取value
     */
    public static String fromJson(String json, String key) {
        if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(key)) {
            String value = "";
            try {
                JsonParser jsonParser = new JsonParser();
                // The json must be an object at its top level, since only JsonSyntaxException is
                // caught below; a missing key leaves the empty-string default, and {"n":5} with
                // key "n" returns "5".
                JsonElement o = jsonParser.parse(json).getAsJsonObject().get(key);
                if (o != null) {
                    value = o.getAsString();
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            return value;
        }
        return "";
    }

    public static long fromJsonLong(String json, String key) {
        if (!TextUtils.isEmpty(json) && !TextUtils.isEmpty(key)) {
            long value = 0;
            try {
                JsonParser jsonParser = new JsonParser();
                JsonElement o = jsonParser.parse(json).getAsJsonObject().get(key);
                if (o != null) {
                    // getAsLong also parses string values, so {"id":"42"} gives 42; a missing key
                    // returns 0.
                    value = o.getAsLong();
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            return value;
        }
        return 0;
    }
}
