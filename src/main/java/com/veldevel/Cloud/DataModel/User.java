/*
 * Holds the account record exchanged with the backend. copyFieldsFrom merges a server reply onto
 * the local user, and copyWithMutableFields builds an outgoing User with only name, device id and
 * phone set, leaving token, username and uuid null. hasToken reports whether a non-empty token is
 * held.
 */
package com.veldevel.Cloud.DataModel;

import com.veldevel.Common.Utils;

// POJO class for communication with backend
public class User {
    private String token;
    private String username;
    private String uuid;
    private String name;
    private String phone;
    private String device_id;

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    void setUsername(final String username) {
        this.username = username;
    }
    public String getUuid() {
        return uuid;
    }

    void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    void setToken(final String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    void setName(final String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    void setPhone(final String phone) {
        this.phone = phone;
    }

    public String getDevice_id() {
        return device_id;
    }

    void setDevice_id(final String device_id) {
        this.device_id = device_id;
    }

    /**
     * Null fields in the reply keep the local value, and username is never copied, so the locally
     * generated name stays; UserData compares it separately.
     */
    void copyFieldsFrom(final User newUser) {
        if (null != newUser.getToken()) {
            setToken(newUser.getToken());
        }
        if(null != newUser.getUuid()) {
            setUuid(newUser.getUuid());
        }
        if (null != newUser.getName()) {
            setName(newUser.getName());
        }
        if (null != newUser.getPhone()) {
            setPhone(newUser.getPhone());
        }
        if (null != newUser.getDevice_id()) {
            setDevice_id(newUser.getDevice_id());
        }
    }

    /**
     * Leaves token, username and uuid unset so that only these three fields go into the copy.
     */
    public User copyWithMutableFields() {
        User res = new User();
        res.name = name;
        res.device_id = device_id;
        res.phone = phone;
        return res;
    }

    public boolean hasToken() {
        return Utils.nonEmpty(token);
    }
}
