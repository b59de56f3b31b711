/*
 * Carries the outcome of an open attempt: the lock result, battery level, battery status and room
 * number. It is Parcelable so it can be passed between components. Enums are written as their
 * ordinals, with -1 standing for null, and the Parcel constructor reads the fields back in the
 * same order.
 */
package com.ixvobex.smartphone_key;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvobex.smartphone_key.ble.model.BatteryStatus;
import com.ixvobex.smartphone_key.receiver.LockResult;

public class OpenResult implements Parcelable {

    private final LockResult result;
    /**
     * Stays 0 when only a result is given.
     */
    private int batteryLevel;
    /**
     * Defaults to BATTERY_UNKNOWN with the one-argument constructor. The four-argument constructor
     * and parceling can set it to null.
     */
    private BatteryStatus batteryStatus = BatteryStatus.BATTERY_UNKNOWN;
    private String roomNumber;

    public OpenResult(LockResult result) {
        this.result = result;
    }

    public OpenResult(LockResult result, int batteryLevel, BatteryStatus batteryStatus,
        String roomNumber) {
        this.result = result;
        this.batteryLevel = batteryLevel;
        this.batteryStatus = batteryStatus;
        this.roomNumber = roomNumber;
    }

    protected OpenResult(Parcel in) {
        int tmpResult = in.readInt();
        // Ordinals depend on the declaration order of the enum, so the writer and the reader need
        // the same LockResult order. For example, ordinal 2 maps back to the third constant and -1
        // maps back to null.
        result = tmpResult == -1 ? null : LockResult.values()[tmpResult];
        batteryLevel = in.readInt();
        int tmpBatteryStatus = in.readInt();
        batteryStatus = tmpBatteryStatus == -1 ? null : BatteryStatus.values()[tmpBatteryStatus];
        roomNumber = in.readString();
    }

    public static final Creator<OpenResult> CREATOR = new Creator<OpenResult>() {
        @Override
        public OpenResult createFromParcel(Parcel in) {
            return new OpenResult(in);
        }

        @Override
        public OpenResult[] newArray(int size) {
            return new OpenResult[size];
        }
    };

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public LockResult getResult() {
        return result;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    @Override
    public String toString() {
        return "OpenResult{"
            + "result=" + result
            + ", batteryLevel=" + batteryLevel
            + ", batteryStatus=" + batteryStatus
            + ", roomNumber='" + roomNumber + '\''
            + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in OpenResult(Parcel): result, batteryLevel,
        // batteryStatus, roomNumber.
        dest.writeInt(result == null ? -1 : result.ordinal());
        dest.writeInt(batteryLevel);
        dest.writeInt(batteryStatus == null ? -1 : batteryStatus.ordinal());
        dest.writeString(roomNumber);
    }
}
