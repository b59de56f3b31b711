package com.alrivo.smartlockmodule.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;

import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

/**
 * A second singleton with the same routing as CordovaWebViewAdapter but its own instance and
 * callback, so the two never share state.
 */
public class CordovaWebViewStub implements CordovaWebView {

	/**
	 * The callback is replaced on every call; results go to the last registered receiver.
	 */
	public static CordovaWebViewStub initStub(CallbackInterface cb) {
		if(CordovaWebViewStub.instance == null)
			CordovaWebViewStub.instance = new CordovaWebViewStub();

		CordovaWebViewStub.instance.callbackStub = cb;

		return CordovaWebViewStub.instance;
	}

	@Override
	public void clearCache() {
		// no need to implement
	}

	@Override
	public void sendPluginResult(PluginResult cr, final String callbackId) {
		// Any status other than OK is reported through onError.
		if(cr.getStatus() == PluginResult.Status.OK.ordinal())
			instance.callbackStub.onSuccess(cr);
		else
			instance.callbackStub.onError(cr);
	}

	public void clearCache(boolean b) {
		// no need to implement
	}

	private static CordovaWebViewStub instance;

	public CallbackInterface callbackStub;

	private  CordovaWebViewStub()
	{

	}

	@Override
	public boolean backHistory() {
		return false;
	}

	public boolean canGoBack() {
		return false;
	}

	@Override
	public void clearHistory() {
		// no need to implement
	}

	@Override
	public Context getContext() {
		// A null context; Cordova code that needs one cannot run against this stub.
		return null;
	}

	public ICordovaCookieManager getCookieManager() {
		return null;
	}

	public CordovaWebViewEngine getEngine() {
		return null;
	}

	@Override
	public PluginManager getPluginManager() {
		return null;
	}

	@Override
	public CordovaPreferences getPreferences() {
		return null;
	}

	public CordovaResourceApi getResourceApi() {
		return null;
	}

	public String getUrl() {
		return null;
	}

	public View getView() {
		return null;
	}

	@Override
	public void handleDestroy() {
		// no need to implement
	}

	@Override
	public void handlePause(boolean b) {
		// no need to implement
	}

	@Override
	public void handleResume(boolean b) {
		// no need to implement
	}

	@Override
	public void handleStart() {
		// no need to implement
	}

	@Override
	public void handleStop() {
		// no need to implement
	}

	@Override
	public void hideCustomView() {
		// no need to implement
	}

	public void init(CordovaInterface cordovaInterface, List<PluginEntry> list, CordovaPreferences cordovaPreferences) {
		// no need to implement
	}

	@Override
	public boolean isButtonPlumbedToJs(int i) {
		return false;
	}

	public boolean isCustomViewShowing() {
		return false;
	}

	public boolean isInitialized() {
		// Only initStub creates the instance, so any caller holding this object sees true.
		return CordovaWebViewStub.instance != null;
	}

	public void loadUrl(String s) {
		// no need to implement
	}

	public void loadUrlIntoView(String s, boolean b) {
		// no need to implement
	}

	@Override
	public void onNewIntent(Intent intent) {
		// no need to implement
	}

	public Object postMessage(String s, Object o) {
		return null;
	}

	public void sendJavascript(String s) {
		// no need to implement
	}

	@Override
	public void setButtonPlumbedToJs(int i, boolean b) {
		// no need to implement
	}

	@Override
	public void showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
		// no need to implement
	}

	@Override
	public void showWebPage(String s, boolean b, boolean b1, Map<String, Object> map) {
		// no need to implement
	}

	public void stopLoading() {
		// no need to implement
	}
}
