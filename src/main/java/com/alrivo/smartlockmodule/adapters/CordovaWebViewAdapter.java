/*
 * Stands in for a Cordova web view so that Cordova-style plugin code can report results without a
 * real view. Only sendPluginResult does any work: it forwards each PluginResult to the callback
 * set by initStub, an OK status to onSuccess and every other status to onError. One static
 * instance is shared, and each initStub call replaces its callback, so results go to the most
 * recently registered callback. Every other member is empty or returns null or false.
 */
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

public class CordovaWebViewAdapter implements CordovaWebView {

    /**
     * Created lazily by initStub and never cleared, so once it exists it stays for the rest of the
     * process.
     */
    private static CordovaWebViewAdapter instance;

    /**
     * Raw type, so a callback of any generic shape can be stored; sendPluginResult reads it
     * through the static instance.
     */
    public CallbackInterface callback;

    /**
     * Reuses the existing instance; for example, calling it with A and then B returns the same
     * object with B as its callback.
     */
    public static CordovaWebViewAdapter initStub(CallbackInterface cb) {
        if (CordovaWebViewAdapter.instance == null) {
            CordovaWebViewAdapter.instance = new CordovaWebViewAdapter();
        }
        CordovaWebViewAdapter.instance.callback = cb;
        return CordovaWebViewAdapter.instance;
    }

    @Override
    public void clearCache() {
        // no need to implement

    }

    /**
     * Private, so initStub is the only way to obtain an instance.
     */
    private CordovaWebViewAdapter() {}

    @Override
    public void sendPluginResult(PluginResult cr, final String callbackId) {
        // Compares the numeric status with the ordinal of Status.OK; NO_RESULT and every error
        // status go to onError.
        if (cr.getStatus() == PluginResult.Status.OK.ordinal()) {
            // Reads the callback through the static instance instead of this, which is the same
            // object since only one instance is ever made.
            CordovaWebViewAdapter.instance.callback.onSuccess(cr);
        } else {
            CordovaWebViewAdapter.instance.callback.onError(cr);
        }
    }

    public void clearCache(boolean b) {
        // no need to implement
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

    public void init(
        CordovaInterface cordovaInterface,
        List<PluginEntry> list,
        CordovaPreferences cordovaPreferences
    ) {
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
        // True once initStub has created the instance, whether or not init was ever called.
        return CordovaWebViewAdapter.instance != null;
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
    public void showWebPage(
        String s,
        boolean b,
        boolean b1,
        Map<String, Object> map
    ) {
        // no need to implement
    }

    public void stopLoading() {
        // no need to implement
    }
}
