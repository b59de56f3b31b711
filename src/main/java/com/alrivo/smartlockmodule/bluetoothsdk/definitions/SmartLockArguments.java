/*
 * Carries the parameters of one smart-lock request and converts them from and to JSON.
 * fromJsonArray reads only the first element of the array it receives. It takes the top-level
 * fields from that element and turns the nested "options" object into a SmartLockOptions.
 * toJSONObject goes the other way by serialising the public fields with Gson. Missing text fields
 * become empty strings and missing numeric ids stay null, both in the parser and in the
 * constructor, which keeps a field's default when given null.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartLockArguments {
    /**
     * Every option starts as an empty string, because SmartLockOptions turns each null argument
     * into one.
     */
    public SmartLockOptions options = new SmartLockOptions(
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
    );
    /**
     * Null unless given; getKeyName unboxes it into an int service code, so it must be set before
     * that call.
     */
    public Integer organisationExtID;
    public String key = "";
    public String keyExtID = "";
    public String lockName = "";
    /**
     * Null unless given, since the constructor keeps the default for a null argument.
     */
    public Integer lockVendorID;
    public String message = "";
    public String title = "";
    public SmartLockArguments(
            Integer organisationExtID,
            String key,
            String keyExtID,
            String lockName,
            Integer lockVendorID,
            String message,
            String title,
            SmartLockOptions options
    ) {
        // Null arguments keep the defaults above, so passing null for every argument yields null
        // ids, empty strings and options whose fields are all empty.
        this.organisationExtID = organisationExtID != null ? organisationExtID : this.organisationExtID;
        this.key = key != null ? key : this.key;
        this.keyExtID = keyExtID != null ? keyExtID : this.keyExtID;
        this.lockName = lockName != null ? lockName : this.lockName;
        this.lockVendorID = lockVendorID != null ? lockVendorID : this.lockVendorID;
        this.message = message != null ? message : this.message;
        this.title = title != null ? title : this.title;
        this.options = options != null ? options : this.options;
    }

    /**
     * Throws JSONException when the array is empty or its first element is not an object; any
     * further elements are ignored.
     */
    public static SmartLockArguments fromJsonArray(JSONArray jsonArray) throws JSONException {
        JSONObject obj = jsonArray.getJSONObject(0);

        // An absent "options" becomes an empty object, so every option read below falls back to an
        // empty string.
        JSONObject options = obj.has("options") ? obj.getJSONObject("options") : new JSONObject("{}");
        String start_datetime = options.has("start_datetime") ? options.getString("start_datetime") : "";
        String end_datetime = options.has("end_datetime") ? options.getString("end_datetime") : "";
        String device_uuid = options.has("device_uuid") ? options.getString("device_uuid") : "";
        String reservationID = options.has("reservationID") ? options.getString("reservationID") : "";
        String lockExtID = options.has("lockExtID") ? options.getString("lockExtID") : "";
        // This organisationExtID is read as text into the options, separately from the top-level
        // integer one read below.
        String organisationExtID = options.has("organisationExtID") ? options.getString("organisationExtID") : "";
        String endpoint_id = options.has("endpoint_id") ? options.getString("endpoint_id") : "";
        String invitation_code = options.has("invitation_code") ? options.getString("invitation_code") : "";
        String special_areas = options.has("special_areas") ? options.getString("special_areas") : "";

        SmartLockOptions smartLockOptions = new SmartLockOptions(
                invitation_code,
                lockExtID,
                organisationExtID,
                special_areas,
                start_datetime,
                end_datetime,
                device_uuid,
                reservationID,
                endpoint_id
        );

        // Example: [{"organisationExtID":7,"lockName":"Door","options":{"lockExtID":"12"}}] yields
        // organisationExtID 7, lockName "Door", options.lockExtID "12", lockVendorID null and
        // every other string empty.
        return new SmartLockArguments(
            obj.has("organisationExtID") ? obj.getInt("organisationExtID") : null,
            obj.has("key") ? obj.getString("key") : "",
            obj.has("keyExtID") ? obj.getString("keyExtID") : "",
            obj.has("lockName") ? obj.getString("lockName") : "",
            obj.has("lockVendorID") ? obj.getInt("lockVendorID") : null,
            obj.has("message") ? obj.getString("message") : "",
            obj.has("title") ? obj.getString("title") : "",
            smartLockOptions
        );
    }

    /**
     * Gson leaves out null fields by default, so a null organisationExtID or lockVendorID is
     * absent from the result. options is nested as an object. The result is a single object, not
     * the array that fromJsonArray expects.
     */
    public JSONObject toJSONObject() throws JSONException {
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);
        return new JSONObject(jsonString);
    }
}
