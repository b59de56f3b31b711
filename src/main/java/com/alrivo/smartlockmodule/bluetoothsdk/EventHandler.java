/*
 * Static bridge from SDK events to the JavaScript caller. It holds one shared instance that
 * carries the current PluginCall. Every event method either only logs or settles that call, with
 * resolve carrying a JSObject status code or with reject carrying a code as a string. init must
 * run before any event, because the methods dereference instance directly and would throw
 * NullPointerException otherwise. init replaces the call each time, so events after a replacement
 * answer the newer call.
 */
package com.alrivo.smartlockmodule.bluetoothsdk;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public class EventHandler {

    private static final String TAG = EventHandler.class.getSimpleName() + ":BLE-SDK";

    private static EventHandler instance;

    public AppCompatActivity activity;
    public PluginCall pluginCall;

    /**
     * Creates the holder once but overwrites activity and pluginCall on every call, so the most
     * recent caller wins.
     */
    public static void init(PluginCall pluginCall, AppCompatActivity activity){

        if(instance == null){
            instance = new EventHandler();
        }

        instance.activity = activity;

        instance.pluginCall = pluginCall;
    }

    /**
     * Resolves with the lock name under "status", e.g. {status: lockName}.
     */
    public static void keyIsFound(String lockName){
        Log.d(TAG, "EVENT: keyIsFound(): lockArguments.lockName is found!");

        JSObject result = new JSObject();
        result.put("status", lockName);

        instance.pluginCall.resolve(result);
    }

    /**
     * The reject message is the decimal code, e.g. 9 becomes "9".
     */
    public static void keyIsNotFound(int statusCode){
        Log.d(TAG, "EVENT: keyIsNotFound() " + statusCode);
        instance.pluginCall.reject(String.valueOf(statusCode));
    }

    /**
     * Progress events only log and never settle the call, so it stays pending until a later
     * resolve or reject.
     */
    public static void lockIsActive(){
        Log.d(TAG, "EVENT: lockIsActive()");
    }

    public static void lockDidError(int errorCode){
        Log.d(TAG, "EVENT: lockDidError() with error: "+errorCode);
        instance.pluginCall.reject(String.valueOf(errorCode));
    }


    public static void lockIsSearching(){
        Log.d(TAG, "EVENT: lockIsSearching()");
    }

    public static void lockIsOpening(){
        Log.d(TAG, "EVENT: lockIsOpening()");
    }

    public static void lockIsOpen(){
        Log.d(TAG, "EVENT: lockIsOpen()");

        JSObject result = new JSObject();
        result.put("status", 1701000);

        instance.pluginCall.resolve(result);
    }

    public static void setupIsSuccess(){
        Log.d(TAG, "EVENT: setupIsSuccess()");

        JSObject result = new JSObject();
        result.put("status", 1701000);

        instance.pluginCall.resolve(result);
    }

    /**
     * Resolves under the key "statusCode", unlike the other success events, which use "status".
     */
    public static void setupCheckIsSuccess(Integer onlyCUAK){
        Log.d(TAG, "EVENT: setupCheckIsSuccess()");

        JSObject result = new JSObject();
        result.put("statusCode", 1701001);

        instance.pluginCall.resolve(result);
    }

    public static void setupIsError(int errorCode){
        Log.d(TAG, "EVENT: setupIsError()");
        instance.pluginCall.reject(String.valueOf(errorCode));
    }

    public static void setupCheckIsError(int errorCode){
        Log.d(TAG, "EVENT: setupCheckIsError()");
        instance.pluginCall.reject(String.valueOf(errorCode));
    }

    /**
     * Permission and service refusals reject with the fixed codes 17 and 18, so callers can tell
     * them apart.
     */
    public static void permissionDenied() {
        Log.d(TAG, "EVENT: permissionDenied()");
        instance.pluginCall.reject(String.valueOf(17));
    }

    public static void serviceDenied() {
        Log.d(TAG, "EVENT: serviceDenied()");
        instance.pluginCall.reject(String.valueOf(18));
    }

    public static void googlePrivacyDisclaimerSuccess() {
        Log.d(TAG, "EVENT: serviceDenied()");

        JSObject result = new JSObject();
        result.put("status", 5066355);

        instance.pluginCall.resolve(result);
    }

    public static void googlePrivacyDisclaimerError(String errorMessage) {
        Log.d(TAG, "EVENT: googlePrivacyDisclaimerError()");

        // Unlike the other rejections, the message here is the dialog-supplied text, not a numeric
        // code.
        instance.pluginCall.reject(errorMessage);
    }
}
