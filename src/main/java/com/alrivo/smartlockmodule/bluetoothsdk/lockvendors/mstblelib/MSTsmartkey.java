/*
 * Turns a smart-key string into room lists, a guest ID, a system code, validity dates, a
 * special-data block and a 56-byte key buffer. The constructor first unwraps the input: JSON text
 * passes through, Base64 text is decoded, and decoded bytes that are not JSON are descrambled with
 * MSTUtils routines and checked against a CRC. It then reads the JSON fields and fills the key
 * buffer from key data plus an MD5 of the token. It may also overwrite
 * MSTUtils.dhAuthStaticValues, which the whole process shares. Callers check valid() before using
 * getKeydata(), getSystemcode() or Rooms().
 */
package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.mstblelib;

import android.util.Base64;
import android.util.Log;

import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTsmartkey {
    private static final String TAG = MSTsmartkey.class.getSimpleName() + ":BLE-SDK";

    /**
     * Row 0 goes to DH32powmod with the received four bytes, and row 1 is XORed with them to seed
     * the rolling mask; the table is public and static, so any change affects every key decoded
     * afterwards.
     */
    public static final byte[][] dhStaticDecodeMandant = {
            {0x00,  0x00,  0x00,  0x00 },
            {0x00,  0x00,  0x00,  0x00 },
    };

    /**
     * Bytes 0 to 39 come from the key data field and bytes 40 to 55 from the token digest.
     */
    private final byte[] keydata =    new byte[56];
    /**
     * Parallel to lRoomlist for "rm" entries, so index i of both lists describes the same room;
     * the "sf" form fills only lRoomlist.
     */
    private final ArrayList<Integer> pRoomlist =        new ArrayList<>();
    private final ArrayList<String> lRoomlist =         new ArrayList<>();
    private String guestID;
    private int systemcode;
    private Date startdate;
    private Date enddate;
    private byte[] specials;

    public MSTsmartkey(String skey, byte[] token) {

        String sjson = skey;

        // Strings of 32 characters or fewer, and strings that start with '{' or end with '}', go
        // to the JSON parser unchanged.
        if (sjson.length() > 32) {
            if ((sjson.charAt(0) != '{') && (sjson.charAt(sjson.length() - 1) != '}')) {
                try {
                    // Line breaks and tabs are stripped so that wrapped Base64 text decodes the
                    // same as a single line.
                    sjson = sjson.replace("\r", "");
                    sjson = sjson.replace("\n", "");
                    sjson = sjson.replace("\t", "");
                    byte[] tmp = Base64.decode(sjson, Base64.DEFAULT);
                    // A decoded block of 32 bytes or fewer is read as UTF-8 text. A longer block
                    // that starts with '{' or ends with '}' is taken as JSON. Anything else is
                    // read as four DH bytes, a checksum at offsets 4 and 5, and then the payload
                    // from offset 6.
                    if (tmp.length > 32) {
                        if ((tmp[0] == '{') || (tmp[tmp.length - 1] == '}')) {
                            sjson = new String(tmp, StandardCharsets.UTF_8);
                        }
                        else {
                            try {
                                byte[] dh = new byte[4];
                                dh[0] = tmp[0];
                                dh[1] = tmp[1];
                                dh[2] = tmp[2];
                                dh[3] = tmp[3];

                                // The block is longer than 32 bytes here, so the payload has at
                                // least 33 - 6 = 27 bytes.
                                byte[] cpy = new byte[(tmp.length - 6)];
                                byte[] key = MSTUtils.DH32powmod(dh, dhStaticDecodeMandant[0]);
                                System.arraycopy(tmp, 6, cpy, 0, (tmp.length - 6));

                                byte[] dhCalc = new byte[4];
                                for (int j = 0; j < 4; j++)
                                    dhCalc[j] = MSTUtils.IntAsByte((MSTUtils.ByteAsInt(dhStaticDecodeMandant[1][j]) ^ MSTUtils.ByteAsInt(dh[j])));
                                // i and j advance together, so both pick the same one of the four
                                // mask slots. After each byte the slot becomes the plain byte XOR
                                // the old slot: plain 0x41 with slot 0x0F leaves 0x4E for byte
                                // i+4, so each byte depends on the earlier bytes in its slot.
                                for (int i = 0, j = 0; i < cpy.length; i++) {

                                    cpy[i] = MSTUtils.IntAsByte((MSTUtils.ByteAsInt(cpy[i]) ^ MSTUtils.ByteAsInt(key[i & 3])));
                                    cpy[i] = MSTUtils.IntAsByte((MSTUtils.ByteAsInt(cpy[i]) ^ MSTUtils.ByteAsInt(dhCalc[j & 3])));
                                    dhCalc[j & 3] = MSTUtils.IntAsByte((MSTUtils.ByteAsInt(cpy[i]) ^ MSTUtils.ByteAsInt(dhCalc[j & 3])));
                                    j++;
                                }
                                // The CRC covers only the descrambled payload and is compared with
                                // the 16-bit value read from offsets 4 and 5.
                                int crc=MSTUtils.MSTbleCalcCRC16(cpy.length,cpy,cpy.length,0);
                                int org=MSTUtils.BytesToWordLH(tmp,4);
                                if( crc != org) { // checksum mismatch: discard the decoded data
                                    for (int i = 0; i < cpy.length; i++) {
                                        cpy[i]=0;
                                    }
                                }
                                // A zeroed buffer is not JSON, so a CRC mismatch surfaces as the
                                // JSONException below and error 2.
                                sjson = new String(cpy, StandardCharsets.UTF_8);
                            } catch (Exception ex) {
                                // sjson still holds the Base64 text here, so the JSON parse below
                                // fails on it.
                                Log.v(TAG, "DH32 Exception", ex);
                            }
                        }
                    } else {
                        sjson = new String(tmp, StandardCharsets.UTF_8);
                    }
                } catch (Exception ex) {
                    Log.v(TAG, "Base64 Exception", ex);
                }
            }
        }

        String sdata = "";
        try {
            // The token is read as UTF-8 and hashed with MSTUtils.md5, and the hex digest is
            // turned back into the 16 bytes placed at keydata offset 40.
            byte[] authtoken = MSTUtils.hexStringToByteArray(MSTUtils.md5(new String(token, StandardCharsets.UTF_8)));

            Log.d(TAG, "MST smart key token received");
            JSONObject top = new JSONObject(sjson);
            // The forms are tried in order: "sf", then "rm", then neither. A key with neither form
            // clears both lists, and with "sf" Rooms() returns an empty list.
            if (top.has("sf")) {
                // Single access token currently only support a single room
                JSONObject sctx = top.getJSONObject("sf");
                pRoomlist.clear();
                lRoomlist.add(sctx.getString("l"));
            } else if (top.has("rm")) {
                JSONArray rms = top.getJSONArray("rm");
                for (int i = 0; i < rms.length(); i++) {
                    JSONObject room = rms.getJSONObject(i);
                    pRoomlist.add(room.getInt("p"));
                    lRoomlist.add(room.getString("l"));
                }
            } else {
                pRoomlist.clear();
                lRoomlist.clear();
            }
            if (top.has("g#"))
                guestID = top.getString("g#");
            else
                guestID = "";
            // Without "sc" the system code falls back to 77, which passes the positive check in
            // valid().
            if (top.has("sc"))
                systemcode = top.getInt("sc");
            else
                systemcode = 77;
            // For each date the first field found wins: "to" over "da" for the end and "at" over
            // "das" for the start. If neither field is present the date stays null.
            if (top.has("to")) {
                sdata = top.getString("to");
                enddate = MSTUtils.parseDateTime(sdata);
            } else if (top.has("da")) {
                sdata = top.getString("da");
                enddate = MSTUtils.parseDateTime(sdata);
            } else
                enddate = null;
            if (top.has("at")) {
                sdata = top.getString("at");
                startdate = MSTUtils.parseDateTime(sdata);
            } else if (top.has("das")) {
                sdata = top.getString("das");
                startdate = MSTUtils.parseDateTime(sdata);
            } else
                startdate = null;
            // Special data may come as Base64 text in "s3" or as a JSON array in "sa"; valid()
            // needs it to be non-empty.
            if (top.has("s3")) {
                sdata = top.getString("s3");
                specials = Base64.decode(sdata, Base64.DEFAULT);
            } else if (top.has("sa")) {
                specials = MSTUtils.getByteArrayFromJsonArray(top.getJSONArray("sa"));
            } else
                specials = null;
            // Key data follows the same Base64-or-array pattern with "d3" or "dt" and must hold at
            // least 40 bytes.
            byte[] tmp = null;
            if (top.has("d3")) {
                sdata = top.getString("d3");
                tmp = Base64.decode(sdata, Base64.DEFAULT);
            } else if (top.has("dt")) {
                tmp = MSTUtils.getByteArrayFromJsonArray(top.getJSONArray("dt"));
            }
            System.arraycopy(tmp, 0, keydata, 0, 40);
            System.arraycopy(authtoken, 0, keydata, 40, 16);

            if (top.has("a3"))
                tmp = Base64.decode(top.getString("a3"), Base64.DEFAULT);
            else
                tmp = null;
            // The 16 bytes of "a3" are split into the four 4-byte rows of the static
            // MSTUtils.dhAuthStaticValues, which changes them for every later user. With 10 bytes,
            // rows 0 and 1 are written before the third copy throws.
            if (tmp != null) {
                System.arraycopy(tmp, 0, MSTUtils.dhAuthStaticValues[0], 0, 4);
                System.arraycopy(tmp, 4, MSTUtils.dhAuthStaticValues[1], 0, 4);
                System.arraycopy(tmp, 8, MSTUtils.dhAuthStaticValues[2], 0, 4);
                System.arraycopy(tmp, 12, MSTUtils.dhAuthStaticValues[3], 0, 4);
             }

        } catch (JSONException | NullPointerException | IndexOutOfBoundsException ex) {
            // missing or short key data counts as broken JSON, and leaves the key not valid
            Log.v(TAG, "JSON Exception", ex);
            // Fields set before the failure, such as the rooms, guest ID or dates, keep their
            // values; only specials is reset.
            specials = null;
            EventHandler.lockDidError(2);
        }
    }

    /**
     * keydata is fixed at 56 bytes, so its length check always passes; validity rests on a
     * positive system code and non-empty special data.
     */
    public boolean valid() {
        if (systemcode > 0) {
            if ((specials != null) && (specials.length > 0) && (keydata.length > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the internal list itself, so changes the caller makes show up in this key.
     */
    public ArrayList<Integer> Rooms() {
        return pRoomlist;
    }

    /**
     * Returns the internal 56-byte array, not a copy.
     */
    public byte[] getKeydata() {
        return keydata;
    }

    public int getSystemcode() {
        return systemcode;
    }
}
