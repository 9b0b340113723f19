/*
 * A Gson serializer and deserializer that keeps the concrete class of polymorphic values.
 * serialize wraps an object's fields together with its runtime class name, and deserialize reads
 * that name back to choose the class to build. Both hand the field work itself to the Gson
 * context.
 */
package com.veldevel.Common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for a base type with subclasses: writes {"type": concrete class name, "data": its
 * fields} and reads it back as that concrete class.
 */
public class JsonAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
    private static final String TYPE = "type";
    private static final String DATA = "data";

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject wrapper = new JsonObject();
        // getName gives the binary name that Class.forName expects when reading. Renaming or
        // moving a subclass makes previously stored JSON unreadable.
        wrapper.addProperty(TYPE, src.getClass().getName());
        // Serialized by the runtime class, so the fields declared in the subclass are written too.
        wrapper.add(DATA, context.serialize(src, src.getClass()));
        return wrapper;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject wrapper = json.getAsJsonObject();
        String className = wrapper.get(TYPE).getAsString();
        try {
            // If the type member is absent, get returns null and getAsString throws. An unknown
            // class name becomes a JsonParseException below.
            return context.deserialize(wrapper.get(DATA), Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Unknown class " + className, e);
        }
    }
}
