/*
 * Exposes lock operations to the web layer as a Capacitor plugin named SmartLockModule. Every
 * method except isAssaLockVendor reads its arguments from the call, wraps them as one JSON object
 * in a one-element array, parses that into SmartLockArguments and hands it to the shared
 * BluetoothSdk. initEventHandler receives the same call before init does, so both work on the
 * current request. Any exception thrown while building or dispatching is caught and becomes a
 * rejection carrying message, cause and stack trace.
 */
package com.alrivo.smartlockmodule;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.alrivo.smartlockmodule.bluetoothsdk.BluetoothSdk;
import com.alrivo.smartlockmodule.bluetoothsdk.definitions.SmartLockArguments;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

@CapacitorPlugin(name = "SmartLockModule")
public class SmartLockModulePlugin extends Plugin {

    /**
     * Shared log tag for every method, which reads as "SmartLockModulePlugin:BLE-SDK".
     */
    public static final String TAG =
        SmartLockModulePlugin.class.getSimpleName() + ":" + "BLE-SDK";

    @Override
    public void load() {
        // Runs when the bridge loads the plugin, so the SDK is set up with the activity before any
        // method runs; no call exists yet, hence null.
        BluetoothSdk.init(this.getActivity(), null);
    }

    @PluginMethod
    public void getKey(PluginCall call) {

        Log.i(TAG, "getKey called , call: " + call.toString());

        try {
            // A missing key yields null here, and JSONObject.put with a null value drops the key,
            // so an absent argument is simply left out of the definitions.
            String lockName = call.getString("lockName");
            String organisationExtID = call.getString("organisationExtID");
            Integer lockVendorID = call.getInt("lockVendorID");
            JSObject options = call.getObject("options");

            JSONObject smartLockDefinitions = new JSONObject();
            smartLockDefinitions.put("lockName", lockName);
            smartLockDefinitions.put("organisationExtID", organisationExtID);
            smartLockDefinitions.put("lockVendorID", lockVendorID);
            // Copying through the string turns the JSObject into a plain JSONObject; an absent
            // options object makes toString() throw, and the catch below rejects the call.
            smartLockDefinitions.put("options", new JSONObject(options.toString()));
            JSONArray smartLockJSONArray = new JSONArray();
            smartLockJSONArray.put(smartLockDefinitions);
            // The event handler is bound to this call first, then init receives the same call, so
            // both refer to the current request.
            BluetoothSdk.initEventHandler(this.getActivity(), call);
            // The call is not resolved here; any result for it must come from the SDK side.
            BluetoothSdk.init(this.getActivity(), call).getKey(SmartLockArguments.fromJsonArray(smartLockJSONArray));
        } catch (Exception e) {
            // Message and cause are joined without separators, so a null message and a null cause
            // read "nullnull" before the stack trace.
            String message = e.getMessage() + e.getCause() + Arrays.toString(e.getStackTrace());
            Log.i(TAG, message);
            call.reject(message);
        }
    }

    @PluginMethod
    public void openLock(PluginCall call) {

        Log.i(TAG, "openLock called, call: " + call.toString());

        try {
            // Gather info
            String lockName = call.getString("lockName");
            // Unlike getKey, the request carries the key itself instead of the organisation ID.
            String key = call.getString("key");
            Integer lockVendorID = call.getInt("lockVendorID");
            JSObject options = call.getObject("options");
            // Structure as needed
            JSONObject smartLockDefinitions = new JSONObject();
            smartLockDefinitions.put("lockName", lockName);
            smartLockDefinitions.put("key", key);
            smartLockDefinitions.put("lockVendorID", lockVendorID);
            smartLockDefinitions.put("options", new JSONObject(options.toString()));
            JSONArray smartLockJSONArray = new JSONArray();
            smartLockJSONArray.put(smartLockDefinitions);
            // Call
            BluetoothSdk.initEventHandler(this.getActivity(), call);
            BluetoothSdk.init(this.getActivity(), call).openLock(SmartLockArguments.fromJsonArray(smartLockJSONArray));
        } catch (Exception e) {
            String message = e.getMessage() + e.getCause() + Arrays.toString(e.getStackTrace());
            Log.i(TAG, message);
            call.reject(message);
        }
    }

    @PluginMethod
    public void isAssaLockVendor(PluginCall call) {
        Log.i(TAG, "isAssaLockVendor called, call: " + call.toString());
        // A missing vendor is no ASSA vendor.
        Integer lockVendorID = call.getInt("lockVendorID", 0);
        var ret = new JSObject();
        // Vendor IDs 4 and 13 count as ASSA, and the answer is the string "true" or "false" under
        // "message"; for example, 13 gives "true" and 5 gives "false".
        ret.put("message", String.valueOf(lockVendorID == 4 || lockVendorID == 13));
        call.resolve(ret);
    }

    @PluginMethod
    public void setup(PluginCall call) {
        Log.i(TAG, "setup called, call: " + call.toString());
        try {
            Integer lockVendorID = call.getInt("lockVendorID");


            JSObject options = call.getObject("options");


            JSONObject smartLockDefinitions = new JSONObject();
            // Only the vendor and options are forwarded, in the same one-element array shape the
            // other lock methods use.
            smartLockDefinitions.put("lockVendorID", lockVendorID);

            smartLockDefinitions.put("options", new JSONObject(options.toString()));
            JSONArray smartLockJSONArray = new JSONArray();
            smartLockJSONArray.put(smartLockDefinitions);
            BluetoothSdk.initEventHandler(this.getActivity(), call);
            BluetoothSdk.init(this.getActivity(), call).setupAssa(SmartLockArguments.fromJsonArray(smartLockJSONArray));
        } catch (Exception e) {
            String message = e.getMessage() + e.getCause() + Arrays.toString(e.getStackTrace());
            Log.i(TAG, message);
            call.reject(message);
        }
    }

    @PluginMethod
    public void isSetup(PluginCall call) {
        Log.i(TAG, "isSetup called, call: " + call.toString());

        try {
            Integer lockVendorID = call.getInt("lockVendorID");

            JSObject options = call.getObject("options");


            JSONObject smartLockDefinitions = new JSONObject();
            smartLockDefinitions.put("lockVendorID", lockVendorID);
            smartLockDefinitions.put("options", new JSONObject(options.toString()));
            JSONArray smartLockJSONArray = new JSONArray();
            smartLockJSONArray.put(smartLockDefinitions);
            BluetoothSdk.initEventHandler(this.getActivity(), call);
            // The setup check runs inside the SDK, and this method never resolves the call itself.
            BluetoothSdk.init(this.getActivity(), call).checkAssaSetupAndCUAK(SmartLockArguments.fromJsonArray(smartLockJSONArray));
        } catch (Exception e) {
            String message = e.getMessage() + e.getCause() + Arrays.toString(e.getStackTrace());
            Log.i(TAG, message);
            call.reject(message);
        }
    }

    @PluginMethod
    public void showGooglePrivacyDisclaimer(PluginCall call) {
        Log.i(TAG, "showGooglePrivacyDisclaimer called, call: " + call.toString());
        try {
            // Title and message are passed on as given; no options are read, so this method cannot
            // fail on a missing options object.
            String title = call.getString("title");
            String message = call.getString("message");

            JSONObject smartLockDefinitions = new JSONObject();
            smartLockDefinitions.put("title", title);
            smartLockDefinitions.put("message", message);
            JSONArray smartLockJSONArray = new JSONArray();
            smartLockJSONArray.put(smartLockDefinitions);

            BluetoothSdk.initEventHandler(this.getActivity(), call);
            BluetoothSdk.init(this.getActivity(), call).showGooglePrivacyDisclaimer(SmartLockArguments.fromJsonArray(smartLockJSONArray));
        } catch (Exception e) {
            // The try block's local message is out of scope here, so this name holds the error
            // text.
            String message = e.getMessage() + e.getCause() + Arrays.toString(e.getStackTrace());
            Log.i(TAG, message);
            call.reject(message);
        }
    }
}
