/*
 * Adapts the SLF4J Logger interface onto the application's own logging path by sending each trace,
 * debug, info, warn and error call to LogBridge, together with a CoreLogger built from the same
 * name. Messages with a Throwable go to LogBridge's separate *Throwable entry points, and Marker
 * arguments are accepted but never forwarded. All level checks, with or without a marker, give the
 * same answer from LogBridge.isEnabled(). The fluent at* builders and level queries keep the SLF4J
 * interface defaults, so their behaviour follows from the overrides in this class.
 */
package app.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.Marker
import org.slf4j.event.Level
import org.slf4j.spi.LoggingEventBuilder

/**
 * Instances are keyed only by loggerName. It seeds the reported name, the CoreLogger and a backend
 * logger obtained from LoggerFactory.
 */
class LoggerAdapter(
    private val loggerName: String
) : Logger {

    /**
     * getName() reports this value rather than loggerName, so it starts out equal to the
     * constructor argument.
     */
    private var tag = loggerName

    /**
     * Every logging method passes this CoreLogger as the first argument to LogBridge, so it is the
     * target that output is tied to.
     */
    private var delegate = CoreLogger(loggerName)

    private val backend = LoggerFactory.getLogger(loggerName)

    /**
     * Returns the tag, which starts as loggerName.
     */
    override fun getName(): String = tag

    /**
     * The answer does not depend on the level or the marker, so trace is reported enabled exactly
     * when debug, info, warn and error are.
     */
    override fun isTraceEnabled(): Boolean = isEnabled()
    override fun isTraceEnabled(marker: Marker?): Boolean = isEnabled()

    override fun trace(msg: String?) {
        LogBridge.trace(delegate, msg)
    }

    override fun trace(format: String?, arg: Any?) {
        LogBridge.trace(delegate, format, arg)
    }

    /**
     * The spread operator passes the caller's array as separate arguments, so LogBridge receives
     * the same values the SLF4J caller supplied.
     */
    override fun trace(format: String?, vararg arguments: Any?) {
        LogBridge.trace(delegate, format, *arguments)
    }

    override fun trace(format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.trace(delegate, format, arg1, arg2)
    }

    /**
     * A message with an exception goes to traceThrowable instead of the format overloads, so t is
     * not handled as a format argument.
     */
    override fun trace(msg: String?, t: Throwable?) {
        LogBridge.traceThrowable(delegate, msg, t)
    }

    /**
     * The marker is dropped here and in all other marker overloads, so a marked and an unmarked
     * call with the same message reach LogBridge identically.
     */
    override fun trace(marker: Marker?, msg: String?) {
        LogBridge.trace(delegate, msg)
    }

    override fun trace(marker: Marker?, format: String?, arg: Any?) {
        LogBridge.trace(delegate, format, arg)
    }

    override fun trace(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.trace(delegate, format, arg1, arg2)
    }

    override fun trace(marker: Marker?, format: String?, vararg argArray: Any?) {
        LogBridge.trace(delegate, format, *argArray)
    }

    override fun trace(marker: Marker?, msg: String?, t: Throwable?) {
        LogBridge.traceThrowable(delegate, msg, t)
    }

    /**
     * Uses the same shared check as trace, so turning debug off alone is not possible through this
     * adapter.
     */
    override fun isDebugEnabled(): Boolean = isEnabled()
    override fun isDebugEnabled(marker: Marker?): Boolean = isEnabled()

    override fun debug(msg: String?) {
        LogBridge.debug(delegate, msg)
    }

    override fun debug(format: String?, arg: Any?) {
        LogBridge.debug(delegate, format, arg)
    }

    override fun debug(format: String?, vararg arguments: Any?) {
        LogBridge.debug(delegate, format, *arguments)
    }

    override fun debug(format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.debug(delegate, format, arg1, arg2)
    }

    /**
     * Same split as trace: debugThrowable carries the exception separately from format arguments.
     */
    override fun debug(msg: String?, t: Throwable?) {
        LogBridge.debugThrowable(delegate, msg, t)
    }

    override fun debug(marker: Marker?, msg: String?) {
        LogBridge.debug(delegate, msg)
    }

    override fun debug(marker: Marker?, format: String?, arg: Any?) {
        LogBridge.debug(delegate, format, arg)
    }

    override fun debug(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.debug(delegate, format, arg1, arg2)
    }

    override fun debug(marker: Marker?, format: String?, vararg arguments: Any?) {
        LogBridge.debug(delegate, format, *arguments)
    }

    override fun debug(marker: Marker?, msg: String?, t: Throwable?) {
        LogBridge.debugThrowable(delegate, msg, t)
    }

    /**
     * Info enablement likewise comes from the single LogBridge flag.
     */
    override fun isInfoEnabled(): Boolean = isEnabled()
    override fun isInfoEnabled(marker: Marker?): Boolean = isEnabled()

    override fun info(msg: String?) {
        LogBridge.info(delegate, msg)
    }

    override fun info(format: String?, arg: Any?) {
        LogBridge.info(delegate, format, arg)
    }

    override fun info(format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.info(delegate, format, arg1, arg2)
    }

    override fun info(format: String?, vararg arguments: Any?) {
        LogBridge.info(delegate, format, *arguments)
    }

    /**
     * infoThrowable keeps the exception out of the format arguments, as with the other levels.
     */
    override fun info(msg: String?, t: Throwable?) {
        LogBridge.infoThrowable(delegate, msg, t)
    }

    override fun info(marker: Marker?, msg: String?) {
        LogBridge.info(delegate, msg)
    }

    override fun info(marker: Marker?, format: String?, arg: Any?) {
        LogBridge.info(delegate, format, arg)
    }

    override fun info(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.info(delegate, format, arg1, arg2)
    }

    override fun info(marker: Marker?, format: String?, vararg arguments: Any?) {
        LogBridge.info(delegate, format, *arguments)
    }

    override fun info(marker: Marker?, msg: String?, t: Throwable?) {
        LogBridge.infoThrowable(delegate, msg, t)
    }

    /**
     * Warn enablement uses the shared LogBridge check as well.
     */
    override fun isWarnEnabled(): Boolean = isEnabled()
    override fun isWarnEnabled(marker: Marker?): Boolean = isEnabled()

    override fun warn(msg: String?) {
        LogBridge.warn(delegate, msg)
    }

    override fun warn(format: String?, arg: Any?) {
        LogBridge.warn(delegate, format, arg)
    }

    override fun warn(format: String?, vararg arguments: Any?) {
        LogBridge.warn(delegate, format, *arguments)
    }

    override fun warn(format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.warn(delegate, format, arg1, arg2)
    }

    override fun warn(msg: String?, t: Throwable?) {
        LogBridge.warnThrowable(delegate, msg, t)
    }

    override fun warn(marker: Marker?, msg: String?) {
        LogBridge.warn(delegate, msg)
    }

    override fun warn(marker: Marker?, format: String?, arg: Any?) {
        LogBridge.warn(delegate, format, arg)
    }

    override fun warn(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.warn(delegate, format, arg1, arg2)
    }

    override fun warn(marker: Marker?, format: String?, vararg arguments: Any?) {
        LogBridge.warn(delegate, format, *arguments)
    }

    override fun warn(marker: Marker?, msg: String?, t: Throwable?) {
        LogBridge.warnThrowable(delegate, msg, t)
    }

    /**
     * Error logging can be reported disabled too, because it shares the same global check as the
     * lower levels.
     */
    override fun isErrorEnabled(): Boolean = isEnabled()
    override fun isErrorEnabled(marker: Marker?): Boolean = isEnabled()

    override fun error(msg: String?) {
        LogBridge.error(delegate, msg)
    }

    override fun error(format: String?, arg: Any?) {
        LogBridge.error(delegate, format, arg)
    }

    override fun error(format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.error(delegate, format, arg1, arg2)
    }

    override fun error(format: String?, vararg arguments: Any?) {
        LogBridge.error(delegate, format, *arguments)
    }

    override fun error(msg: String?, t: Throwable?) {
        LogBridge.errorThrowable(delegate, msg, t)
    }

    override fun error(marker: Marker?, msg: String?) {
        LogBridge.error(delegate, msg)
    }

    override fun error(marker: Marker?, format: String?, arg: Any?) {
        LogBridge.error(delegate, format, arg)
    }

    override fun error(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        LogBridge.error(delegate, format, arg1, arg2)
    }

    override fun error(marker: Marker?, format: String?, vararg arguments: Any?) {
        LogBridge.error(delegate, format, *arguments)
    }

    override fun error(marker: Marker?, msg: String?, t: Throwable?) {
        LogBridge.errorThrowable(delegate, msg, t)
    }

    /**
     * The single point that all ten is*Enabled overrides read. Changing it changes the result for
     * every level at once.
     */
    private fun isEnabled(): Boolean = LogBridge.isEnabled()

    /**
     * These builder methods defer to the SLF4J interface defaults. Those defaults consult
     * isEnabledForLevel, so they see the same enablement that LogBridge reports.
     */
    override fun atDebug(): LoggingEventBuilder {
        return super.atDebug()
    }

    override fun atError(): LoggingEventBuilder {
        return super.atError()
    }

    override fun atInfo(): LoggingEventBuilder {
        return super.atInfo()
    }

    /**
     * The default decides between a real builder and a no-op builder by calling isEnabledForLevel
     * with the given level.
     */
    override fun atLevel(level: Level?): LoggingEventBuilder {
        return super.atLevel(level)
    }

    override fun atTrace(): LoggingEventBuilder {
        return super.atTrace()
    }

    override fun atWarn(): LoggingEventBuilder {
        return super.atWarn()
    }

    /**
     * The interface default maps the level to the matching is*Enabled method above, so in practice
     * it returns LogBridge.isEnabled().
     */
    override fun isEnabledForLevel(level: Level?): Boolean {
        return super.isEnabledForLevel(level)
    }

    /**
     * Uses the interface's default builder for the level. When that builder logs, it calls back
     * into this adapter's level methods.
     */
    override fun makeLoggingEventBuilder(level: Level?): LoggingEventBuilder {
        return super.makeLoggingEventBuilder(level)
    }
}
