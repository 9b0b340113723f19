/*
 * Root type for entities sent over the wire. It turns objects into JSON and back through the
 * custom Gson from GsonHelper, and it makes subclasses define equals, hashCode and toString.
 */
package com.veldevel.Entities.Base;

import com.google.gson.Gson;
import com.veldevel.Common.GsonHelper;

//Base class for entities sent over-the-wire
public abstract class BaseCommEntity {
    public String toJson() {
        // Serializes under the base type, the same type fromJson reads back.
        return getGson().toJson(this, BaseCommEntity.class);
    }

    static public BaseCommEntity fromJson(String wire) {
        return getGson().fromJson(wire, BaseCommEntity.class);
    }

    protected BaseCommEntity() {
    }

    private static Gson getGson() {
        return GsonHelper.getCustomGson();
    }

    @Override
    abstract public boolean equals(Object other);

    @Override
    abstract public int hashCode();

    @Override
    abstract public String toString();
}
