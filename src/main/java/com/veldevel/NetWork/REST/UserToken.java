/*
 * Holds a login token and uuid pair, filled either by the constructor or by Gson from JSON, with a
 * length check that decides whether the pair is usable.
 */
package com.veldevel.NetWork.REST;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class UserToken
{
    private String token = null;
    private String uuid  = null;

    public UserToken(String token, String uuid) {
        this.token = token;
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getToken() {
        return token;
    }

    /**
     * Gson fills the private fields by name, so the JSON keys must be "token" and "uuid";
     * malformed JSON prints the trace and returns null.
     */
    public static UserToken fromJson(String wire) {
        UserToken token = null;
        try {
            token = new Gson().fromJson(wire, UserToken.class);
        }
        catch (JsonSyntaxException je) {
            je.printStackTrace();
        }
        return token;
    }

    /**
     * Needs a token of exactly 40 characters and a uuid of 18 to 24 characters inclusive; a 17- or
     * 25-character uuid fails.
     */
    public boolean isValid() {
        return token != null && token.length() == 40 && uuid != null && uuid.length() >= 18 && uuid.length() <= 24;
    }

    @Override
    public String toString() {
        return "{token: " + token + ", uuid: " + uuid + "}" ;
    }
}
