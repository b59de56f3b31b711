package com.alrivo.smartlockmodule.bluetoothsdk.lockvendors.assaabloy;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.alrivo.smartlockmodule.bluetoothsdk.EventHandler;

/**
 * One per process: starts the mobile-keys SDK once and offers what ASLockManager calls. Setup
 * outcomes go out through EventHandler; a failed setup or setup check rejects with 2000 plus the
 * ordinal of the SDK's error code.
 */
public class MobileKeysApiFacade {
    private static final String TAG = MobileKeysApiFacade.class.getSimpleName() + ":BLE-SDK";
    private static MobileKeysApiFacade instance;

    private final MobileKeysApi mobileKeysApi = MobileKeysApi.getInstance();

    private MobileKeysApiFacade(AppCompatActivity activity) {
        mobileKeysApi.initialize(activity.getApplicationContext());
    }

    public static MobileKeysApiFacade getInstance(AppCompatActivity activity) {
        if (instance == null) instance = new MobileKeysApiFacade(activity);
        return instance;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeysApi.getMobileKeys();
    }

    public ReaderConnectionController getReaderConnectionController() {
        return mobileKeysApi.getReaderConnectionController();
    }

    /** The readers to open are those with one of these service codes. */
    public void updateServiceCodes(int[] serviceCodes) {
        getReaderConnectionController().setServiceCodes(serviceCodes);
    }

    public void setUpEndpoint(String invitationCode) {
        try {
            getMobileKeys().setUpEndpoint(invitationCode);
            EventHandler.setupIsSuccess();
        } catch (MobileKeysException e) {
            Log.e(TAG, "setUpEndpoint: " + e.getErrorCode() + " " + e.getCauseMessage());
            EventHandler.setupIsError(2000 + e.getErrorCode().ordinal());
        }
    }

    /** Succeeds with the key count when the endpoint is set up and its keys could be refreshed. */
    public void setUpCheck(AppCompatActivity activity) {
        try {
            getMobileKeys().refreshKeys();
            EventHandler.setupCheckIsSuccess(getMobileKeys().listMobileKeys().size());
        } catch (MobileKeysException e) {
            Log.e(TAG, "setUpCheck: " + e.getErrorCode() + " " + e.getCauseMessage());
            EventHandler.setupCheckIsError(2000 + e.getErrorCode().ordinal());
        }
    }
}
