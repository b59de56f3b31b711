package app.logging

import android.util.Log

/** Writes to the Android log under the logger's name. */
class CoreLogger(val name: String) {
    fun log(priority: Int, message: String?, t: Throwable?) {
        Log.println(priority, name, if (t == null) message.toString() else message + '\n' + Log.getStackTraceString(t))
    }
}
