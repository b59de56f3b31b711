/*
 * Immutable key record used three ways: as a Command whose payload and communication key number
 * feed the lock frames, as a Parcelable so it can be written to and rebuilt from a Parcel, and
 * through plain getters. The special-area text stays raw and is parsed again on each
 * getSpecialAreas call. The Base64 text is likewise decoded on each getPayload call, so a
 * malformed key string only throws when the payload is first asked for.
 */
package com.ixvobex.smartphone_key.net.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A smartphone key for one lock (by number) or for locks of its special areas. The key text is
 * Base64; its bytes are what the key frames carry. The creation date is left out of equals, so the
 * same key made again counts as the same key.
 */
public class IxvobexKey implements Parcelable, Command {

    private final int reservationId;
    private final String lockName;
    private final String key;
    private final String specialAreas;
    private final int communicationKeyNumber;
    private final Date creationDate;

    public IxvobexKey(int reservationId, String lockName, String key, String specialAreas,
        int communicationKeyNumber, Date creationDate) {
        this.reservationId = reservationId;
        this.lockName = lockName;
        this.key = key;
        this.specialAreas = specialAreas;
        this.communicationKeyNumber = communicationKeyNumber;
        this.creationDate = creationDate;
    }

    protected IxvobexKey(Parcel in) {
        // A parcelled key always comes back with a non-null Date, because the stored long is
        // wrapped again here.
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt(),
            new Date(in.readLong()));
    }

    public static final Creator<IxvobexKey> CREATOR = new Creator<IxvobexKey>() {
        @Override
        public IxvobexKey createFromParcel(Parcel in) {
            return new IxvobexKey(in);
        }

        @Override
        public IxvobexKey[] newArray(int size) {
            return new IxvobexKey[size];
        }
    };

    public int getReservationId() {
        return reservationId;
    }

    public String getLockName() {
        return lockName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Special areas as given, e.g. "3,4"; none when null or empty.
     */
    public List<Integer> getSpecialAreas() {
        List<Integer> areas = new ArrayList<>();
        if (specialAreas != null) {
            // Example: "3,,4" splits into "3", "" and "4"; the blank piece is skipped, giving [3,
            // 4]. A piece such as "a" throws NumberFormatException.
            for (String area : specialAreas.split(",")) {
                if (!area.trim().isEmpty()) {
                    areas.add(Integer.parseInt(area.trim()));
                }
            }
        }
        return areas;
    }

    @Override
    public byte[] getPayload() {
        // Decoded anew on each call, so every caller gets its own array; Base64.decode throws
        // IllegalArgumentException on text that is not valid Base64.
        return Base64.decode(key, Base64.DEFAULT);
    }

    @Override
    public boolean hasCommunicationKey() {
        // Zero or any negative number counts as having no communication key.
        return communicationKeyNumber > 0;
    }

    @Override
    public int getCommunicationKeyNumber() {
        return communicationKeyNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IxvobexKey)) {
            return false;
        }
        IxvobexKey other = (IxvobexKey) o;
        // Must stay in step with hashCode, which hashes the same five fields; adding a field to
        // one but not the other breaks keys used in sets and maps.
        return reservationId == other.reservationId
            && communicationKeyNumber == other.communicationKeyNumber
            && Objects.equals(lockName, other.lockName)
            && Objects.equals(key, other.key)
            && Objects.equals(specialAreas, other.specialAreas);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reservationId, lockName, key, specialAreas, communicationKeyNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor.
        dest.writeInt(reservationId);
        dest.writeString(lockName);
        dest.writeString(key);
        dest.writeString(specialAreas);
        dest.writeInt(communicationKeyNumber);
        // creationDate must be non-null here or getTime throws NullPointerException, although the
        // public constructor accepts null.
        dest.writeLong(creationDate.getTime());
    }
}
