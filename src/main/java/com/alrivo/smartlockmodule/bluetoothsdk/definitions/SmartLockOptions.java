/*
 * Holds the text-valued options of a smart-lock request, including ids and date-times, each kept
 * as a String, with null turned into an empty string.
 */
package com.alrivo.smartlockmodule.bluetoothsdk.definitions;

public class SmartLockOptions {
    public String invitation_code = "";
    public String lockExtID = "";
    public String organisationExtID = "";
    public String special_areas = "";
    public String start_datetime = "";
    public String end_datetime = "";
    public String device_uuid = "";
    public String reservationID = "";
    public String endpoint_id = "";
    /**
     * Arguments are positional and in field order, which is the order fromJsonArray passes them
     * in. After construction no field is null, though the public fields can still be reassigned.
     */
    public SmartLockOptions(
            String invitation_code,
            String lockExtID,
            String organisationExtID,
            String special_areas,
            String start_datetime,
            String end_datetime,
            String device_uuid,
            String reservationID,
            String endpoint_id
    ) {
        this.invitation_code = invitation_code != null ? invitation_code : "";
        this.lockExtID = lockExtID != null ? lockExtID : "";
        this.organisationExtID = organisationExtID != null ? organisationExtID : "";
        this.special_areas = special_areas != null ? special_areas : "";
        this.start_datetime = start_datetime != null ? start_datetime : "";
        this.end_datetime = end_datetime != null ? end_datetime : "";
        this.device_uuid = device_uuid != null ? device_uuid : "";
        this.reservationID = reservationID != null ? reservationID : "";
        this.endpoint_id = endpoint_id != null ? endpoint_id : "";
    }
}
