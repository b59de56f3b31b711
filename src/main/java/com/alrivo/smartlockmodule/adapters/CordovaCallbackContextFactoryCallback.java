/*
 * Turns a Cordova PluginResult into the outcome of a Capacitor call. An error rejects the call and
 * a success resolves it, and both carry the object built by createJsonResultObject. The call and
 * callingMethod fields must be set before either method runs.
 */
package com.alrivo.smartlockmodule.adapters;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.apache.cordova.PluginResult;

class CordovaCallbackContextFactoryCallback implements CallbackInterface<PluginResult,PluginResult> {

	PluginCall call;
	String callingMethod;



	@Override
	public void onError(final PluginResult result) {
		JSObject resultObj = CordovaCallbackContextFactory.createJsonResultObject(call.getPluginId(), callingMethod, false, result.getMessage());
		var serialized = CordovaCallbackContextFactory.serializer.stringify(resultObj, null);
		// Clearing keep-alive lets the bridge release the call once it is rejected; onSuccess does
		// the same before resolving.
		call.setKeepAlive(false);
		call.reject(result.getMessage(), resultObj);
		Log.d("CordovaCbCtxFctry:Err", serialized);
		Log.d("CordovaCbCtxFctry:Err", CordovaCallbackContextFactory.serializer.stringify(result, null));

	}

	@Override
	public void onSuccess(final PluginResult result) {
		Log.i("CordovaCbCtxFctry:succ", CordovaCallbackContextFactory.serializer.stringify(result,null));
		var resultObject = CordovaCallbackContextFactory.createJsonResultObject(call.getPluginId(), callingMethod, true, result.getMessage());

		call.setKeepAlive(false);
		call.resolve(resultObject);
		Log.d("CordovaCbCtxFctry:succ", CordovaCallbackContextFactory.serializer.stringify(resultObject.toString(), null));
	}
}
