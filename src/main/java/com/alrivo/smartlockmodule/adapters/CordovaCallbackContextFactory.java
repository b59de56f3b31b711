/*
 * Builds the uniform result object sent back to the web layer. It also holds a shared Serializer
 * used for logging.
 */
package com.alrivo.smartlockmodule.adapters;

import com.getcapacitor.JSObject;
import com.alrivo.smartlockmodule.tools.Serializer;

public class CordovaCallbackContextFactory {



    /**
     * The message fills data and message, and it fills error only on failure; on success, error is
     * null.
     */
    public static JSObject createJsonResultObject(String pluginId,String callingMethod, boolean isOk, String message ) {
        return new JSObject()
            .put("pluginId", pluginId)
            .put("methodName", callingMethod)
            .put("success", isOk)
            .put("data", message)
            .put("message", message)
            .put("error", isOk ? null : message);
    }


    public static Serializer serializer = new Serializer();
}
