/*
 * Builds three lazily created, shared Gson instances: a plain one, one with a JsonAdapter
 * registered for the polymorphic base types, and one that also supports complex map keys. Each
 * getter is synchronized on the class, so concurrent first calls still create only one instance
 * per kind, and later calls return that same cached object.
 */
package com.veldevel.Common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldevel.Entities.Base.BaseCommEntity;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.TimeLine.Events.TimeLineEvent;

public class GsonHelper {
    /**
     * Created on the first getCustomGson call and reused after that.
     */
    private static Gson customAdapterGson;
    /**
     * Same adapters as customAdapterGson, plus complex map key serialization; kept separate so the
     * plain custom instance keeps Gson's default map encoding.
     */
    private static Gson customAdapterGsonWithComplexMaps;
    private static Gson plainGson;

    public static synchronized Gson getPlainGson() {
        if (plainGson == null) {
            GsonBuilder builder = new GsonBuilder();
            plainGson = builder.create();
        }

        return plainGson;
    }

    public static synchronized Gson getCustomGson() {
        if (customAdapterGson == null) {
            // Custom adapter lets us handle polymorphism correctly in the JSON files
            GsonBuilder builder = new GsonBuilder();
            // The adapter is registered for each declared base type, so fields and values typed as
            // these types go through it; types not registered use Gson's default handling.
            builder.registerTypeAdapter(BaseCommEntity.class, new JsonAdapter<>());
            builder.registerTypeAdapter(Pub.class, new JsonAdapter<>());
            builder.registerTypeAdapter(TimeLineEvent.class, new JsonAdapter<>());
            customAdapterGson = builder.create();
        }

        return customAdapterGson;
    }


    public static synchronized Gson getCustomGsonWithComplexMaps() {
        if (customAdapterGsonWithComplexMaps == null) {
            // Custom adapter lets us handle polymorphism correctly in the JSON files, and also complex map keys
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(BaseCommEntity.class, new JsonAdapter<>());
            builder.registerTypeAdapter(Pub.class, new JsonAdapter<>());
            builder.registerTypeAdapter(TimeLineEvent.class, new JsonAdapter<>());
            // Maps whose keys are not primitives or strings are then written as arrays of
            // key/value pairs instead of by the key's toString.
            builder.enableComplexMapKeySerialization();
            customAdapterGsonWithComplexMaps = builder.create();
        }

        return customAdapterGsonWithComplexMaps;
    }
}
