/*
 * Holds one REST reply parsed from JSON. The static fromJson methods build an instance key by key
 * through the typed helpers at the bottom, and the getters then expose the values. Each absent or
 * unreadable key leaves its field null rather than failing the whole parse, so callers must expect
 * null from any getter except isPublic. A reply that carries a detail is printed by toString as an
 * error reply, and isValid rejects it when that detail is exactly "Not found".
 */
package com.veldevel.NetWork.REST;

import com.veldevel.Common.Assertions;

import org.json.JSONException;
import org.json.JSONObject;

public class RestResponse
{
    private Long createdAt = null;
    private String data  = null;
    private String detail  = null;
    private Boolean isPublic = false;
    private Double latitude = null;
    private Double longitude = null;
    private String mac = null;
    private String owner = null;
    private String phone = null;
    private String topic = null;
    private String uuid = null;
    private String url  = null;

    /**
     * Returns null, after printing the stack trace, when the text is not a JSON object, so callers
     * must check the result before using it.
     */
    public static RestResponse fromJson(String wire) {
        RestResponse res = null;
        try {
            JSONObject jo = new JSONObject(wire);
            res = RestResponse.fromJson(jo);
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return res;
    }

    /**
     * Reads every key on its own, so one bad key does not spoil the rest; keys the JSON lacks stay
     * null and unknown keys are ignored. The JSON key "public" feeds isPublic and "created_at"
     * feeds createdAt.
     */
    public static RestResponse fromJson(JSONObject jo) {
        RestResponse res = new RestResponse();
        res.createdAt = getLongValue(jo, "created_at");
        res.data      = getStringValue(jo, "data");
        res.detail    = getStringValue(jo, "detail");
        // This replaces the field's default of false, and sets it to null when the key is missing,
        // which is why isPublic() checks for null.
        res.isPublic  = getBooleanValue(jo, "public");
        res.latitude  = getDoubleValue(jo, "latitude");
        res.longitude = getDoubleValue(jo,"longitude");
        res.mac       = getStringValue(jo, "mac");
        res.owner     = getStringValue(jo, "owner");
        res.phone     = getStringValue(jo, "phone");
        res.topic     = getStringValue(jo,"topic");
        res.uuid      = getStringValue(jo,"uuid");
        res.url       = getStringValue(jo,"url");
        return res;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getData() {
        return data;
    }

    public String getPhone() {
        return phone;
    }

    public String getOwner() {
        return owner;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Treats a missing or unreadable "public" key as false.
     */
    public boolean isPublic() {
        return isPublic != null && isPublic;
    }

    public String getTopic() {
        return topic;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Only the exact, case-sensitive detail "Not found" makes a response invalid; a null detail or
     * any other text counts as valid.
     */
    public boolean isValid() {
        return detail == null || !detail.equals("Not found");
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // When detail is set, only the detail is printed and every other field is left out.
        String res =
                detail == null ?
                        "{uuid: " + uuid +
                        ", createdAt: " + createdAt +
                        ", data: " + data +
                        ", detail: " + detail +
                        ", isPublic: " + isPublic +
                        ", latitude: " + latitude +
                        ", longitude: " + longitude +
                        ", mac: " + mac +
                        ", owner: " + owner +
                        ", phone: " + phone +
                        ", topic: " + topic +
                        ", url: " + url  +
                        "}"
                        :
                        "{detail: " + detail +
                         "}";
        return res;
    }

    /**
     * Returns null both when the key is absent and when reading it throws, so the caller can't
     * tell the two cases apart.
     */
    private static String getStringValue(JSONObject jo, String field) {
        String res = null;
        try {
            if (jo.has(field)) {
                res = jo.getString(field);
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return res;
    }

    /**
     * Unlike the other helpers, checks its arguments through Assertions before reading.
     */
    private static Boolean getBooleanValue(JSONObject jo, String field) {
        Boolean res = null;
        Assertions.assertNotNull(jo, "0");
        Assertions.assertNotNull((Object) field, "1");

        try {
            if (jo.has(field)) {
                res = jo.getBoolean(field);
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return res;
    }

    private static Double getDoubleValue(JSONObject jo, String field) {
        Double res = null;
        try {
            if (jo.has(field)) {
                res = jo.getDouble(field);
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return res;
    }

    private static Long getLongValue(JSONObject jo, String field) {
        Long res = null;
        try {
            if (jo.has(field)) {
                res = jo.getLong(field);
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return res;
    }
}
