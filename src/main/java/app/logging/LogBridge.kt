/*
 * Maps each SLF4J level to an Android log priority (trace is VERBOSE) and passes the text to
 * CoreLogger.log. Format calls go through the private log helper; calls with a Throwable go
 * straight to CoreLogger.
 */
package app.logging

import android.util.Log
import org.slf4j.helpers.MessageFormatter

/** What [LoggerAdapter] calls: formats each message with SLF4J's formatter and hands it to the [CoreLogger]. */
object LogBridge {
    /**
     * Every level counts as enabled, so nothing is dropped before formatting.
     */
    fun isEnabled(): Boolean = true

    fun trace(logger: CoreLogger, format: String?, vararg args: Any?) = log(logger, Log.VERBOSE, format, args)
    fun debug(logger: CoreLogger, format: String?, vararg args: Any?) = log(logger, Log.DEBUG, format, args)
    fun info(logger: CoreLogger, format: String?, vararg args: Any?) = log(logger, Log.INFO, format, args)
    fun warn(logger: CoreLogger, format: String?, vararg args: Any?) = log(logger, Log.WARN, format, args)
    fun error(logger: CoreLogger, format: String?, vararg args: Any?) = log(logger, Log.ERROR, format, args)

    /**
     * No formatting happens here: msg is written as is, even if it holds {}.
     */
    fun traceThrowable(logger: CoreLogger, msg: String?, t: Throwable?) = logger.log(Log.VERBOSE, msg, t)
    fun debugThrowable(logger: CoreLogger, msg: String?, t: Throwable?) = logger.log(Log.DEBUG, msg, t)
    fun infoThrowable(logger: CoreLogger, msg: String?, t: Throwable?) = logger.log(Log.INFO, msg, t)
    fun warnThrowable(logger: CoreLogger, msg: String?, t: Throwable?) = logger.log(Log.WARN, msg, t)
    fun errorThrowable(logger: CoreLogger, msg: String?, t: Throwable?) = logger.log(Log.ERROR, msg, t)

    private fun log(logger: CoreLogger, priority: Int, format: String?, args: Array<out Any?>) {
        // Each {} takes the next argument, and a Throwable in the last argument becomes
        // formatted.throwable: "x={}" with (5, e) gives "x=5" and e.
        val formatted = MessageFormatter.arrayFormat(format, args)
        logger.log(priority, formatted.message, formatted.throwable)
    }
}
