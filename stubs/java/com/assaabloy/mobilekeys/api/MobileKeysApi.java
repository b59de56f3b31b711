/*
 * Stand-in for the mobile-keys SDK (com.assaabloy.mobilekeys.api), which no registry serves: only
 * the members this project calls, written from its callers. It also plays the SDK's key server and
 * the readers in range, from the state the start gives place(), e.g.
 *   {"invitations":{"CODE":[{"label":"3,10-12#7","cardNumber":"R9"}]},  keys each invitation code issues
 *    "readers":[{"serviceCode":7,"status":"SUCCESS"}],                   readers in range (OpeningStatus name)
 *    "endpoint":"CODE",                                                  optional: already set up with CODE
 *    "busy":6}                                                           optional: next n key listings fail SDK_BUSY
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.os.Handler;

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobileKeysApi {
    private static final MobileKeysApi instance = new MobileKeysApi();
    /** Listeners registered through ReaderConnectionCallback. */
    public static final List<ReaderConnectionListener> listeners = new CopyOnWriteArrayList<>();
    static JSONObject state = new JSONObject();
    static String endpointCode;
    static List<MobileKey> keys = new ArrayList<>();
    static int busy;
    static Handler handler;

    private final MobileKeys mobileKeys = new MobileKeys();
    private final ReaderConnectionController readerConnectionController = new ReaderConnectionController();

    public static MobileKeysApi getInstance() {
        return instance;
    }

    /** Replaces the key server's and the readers' state and forgets the phone's endpoint unless "endpoint" names one. */
    public static void place(JSONObject newState) {
        state = newState != null ? newState : new JSONObject();
        busy = state.optInt("busy");
        listeners.clear();
        if (handler != null) instance.readerConnectionController.stopScanning();
        instance.readerConnectionController.setServiceCodes(new int[0]);
        endpointCode = state.optString("endpoint", null);
        List<MobileKey> issued = issuedKeys(endpointCode);
        keys = issued != null ? issued : new ArrayList<>();
    }

    public void initialize(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }

    /** The keys the key server issues for an invitation code; null for a code it does not know. */
    static List<MobileKey> issuedKeys(String invitationCode) {
        JSONObject invitations = state.optJSONObject("invitations");
        JSONArray issued = invitations == null || invitationCode == null ? null : invitations.optJSONArray(invitationCode);
        if (issued == null) return null;
        List<MobileKey> result = new ArrayList<>();
        for (int i = 0; i < issued.length(); i++) {
            JSONObject key = issued.optJSONObject(i);
            result.add(new MobileKey(key.optString("label"), key.optString("cardNumber")));
        }
        return result;
    }
}
