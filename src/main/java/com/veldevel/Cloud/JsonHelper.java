/*
 * Wraps two lazily built Gson instances, one compact and one pretty-printing, behind static
 * helpers that serialise and parse; parse failures are logged and returned as null rather than
 * thrown.
 */
package com.veldevel.Cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class JsonHelper {
    private static Gson gson = null;
    private static Gson prettyGson = null;

    private static synchronized Gson getGson(){
        if (gson == null)
            init();

        return gson;
    }

    private static synchronized Gson getPrettyGson() {
        if (prettyGson == null)
            init();

        return prettyGson;
    }

    private static synchronized void init() {
        GsonBuilder builder = new GsonBuilder();
        // gson is created before setPrettyPrinting changes the shared builder, so only prettyGson
        // indents, and one call fills both fields.
        gson = builder.create();
        prettyGson= builder.setPrettyPrinting().create();
    }

    public static String toJson(Object o) {
        return getGson().toJson(o);
    }

    public static String toPrettyJson(Object o) {
        return getPrettyGson().toJson(o);
    }

    /**
     * Returns null on any parse exception after logging the class and the raw text, so callers
     * must check the result for null.
     */
    public static <T> T fromJson(String json, Class<T> c) {
        T v = null;

        try {
            v = getGson().fromJson(json, c);
        } catch (Exception e) {
            CloudLogger.logError("Failed to parse json", "Class " + c + " from:\n " + json);
        }

        return v;
    }

    public static <T> T fromJson(String json, Type t) {
        T v = null;

        try {
            v = getGson().fromJson(json, t);
        } catch (Exception e) {
            CloudLogger.logError("Failed to parse json", "Type " + t + " from:\n " + json);
        }

        return v;
    }
}
