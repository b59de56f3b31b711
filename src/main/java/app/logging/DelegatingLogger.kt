/*
 * Wraps a class's SLF4J logger behind the Logger interface, answering every level query from that
 * logger while the message methods take their arguments without emitting them. Construction
 * resolves two loggers once: the factory logger for the class and an optional sink from the
 * provider. Each logging call branches only on whether that sink exists. The null-sink branch
 * reads the factory logger's runtime class, and the vararg overloads also take one shallow copy of
 * their argument array. No field changes after construction, so calls need no particular order.
 */
package app.logging

import java.util.Arrays

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.Marker

/**
 * Logger bound to [type]. Level checks go to the class's SLF4J logger; the logging
 * methods write nothing and only touch the fallback logger when no sink was created.
 */
class DelegatingLogger<T>(
    val type: Class<T>,
    provider: LoggerProvider?,
) : Logger {
    /**
     * Built eagerly in the constructor from the class itself, so SLF4J names it after the class's
     * fully qualified name; all ten is*Enabled overloads read from it.
     */
    private val logger: Logger = LoggerFactory.getLogger(type)
    /**
     * Resolved once per instance: null whenever no provider is passed, otherwise whatever
     * createSink returns for the same class, which may itself be null. Only its nullness is read
     * afterwards; no method calls into it.
     */
    private val sink: Logger? = provider?.createSink(type)

    /**
     * Returns the bound class name rather than asking the wrapped logger; for a logger obtained
     * from a Class, SLF4J uses that same name, so both agree.
     */
    override fun getName(): String {
        return type.name
    }

    /**
     * Level queries pass straight through, so callers guarding expensive messages see the
     * backend's configured level even though the message methods emit nothing.
     */
    override fun isTraceEnabled(): Boolean {
        return logger.isTraceEnabled()
    }

    /**
     * Pattern shared by every plain, one-argument, two-argument and throwable overload: msg,
     * format, args and t are never read, and the only effect is reading the fallback logger's
     * class when the sink is absent.
     */
    override fun trace(msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun trace(format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun trace(format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Vararg overloads split into two steps around a nullable Unit flag. With a sink, the flag is
     * set and the array is copied once; with no sink, the flag stays null and the second block
     * copies and touches the fallback logger. Either path makes exactly one copy of arguments.size
     * elements and discards it: three arguments give a new length-3 array, none gives an empty
     * one.
     */
    override fun trace(format: String?, vararg arguments: Any?) {
        val unit: Unit?
        if (sink != null) {
            // The flag records that the sink branch ran so the second block is skipped; other
            // overloads assign it after the copy instead, which changes nothing observable.
            unit = Unit
            Arrays.copyOf(arguments, arguments.size)
        } else {
            unit = null
        }
        // True only when sink is null, because the flag is assigned Unit on the other branch and
        // never reset.
        if (unit == null) {
            Arrays.copyOf(arguments, arguments.size)
            logger.javaClass
        }
    }

    override fun trace(msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Marker-aware checks forward the marker unchanged, null included, leaving its meaning to the
     * backend.
     */
    override fun isTraceEnabled(marker: Marker?): Boolean {
        return logger.isTraceEnabled(marker)
    }

    override fun trace(marker: Marker?, msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * The marker, format and argument are all ignored; only the sink's absence decides whether the
     * fallback logger is touched.
     */
    override fun trace(marker: Marker?, format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun trace(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Same two-step flow as the marker-less vararg trace; the marker is not read on either path,
     * and argArray is copied once per call.
     */
    override fun trace(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            unit = Unit
            Arrays.copyOf(argArray, argArray.size)
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(argArray, argArray.size)
            logger.javaClass
        }
    }

    /**
     * As with the other throwable overloads, the exception is neither inspected nor rethrown, so a
     * null t behaves like any other.
     */
    override fun trace(marker: Marker?, msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isDebugEnabled(): Boolean {
        return logger.isDebugEnabled()
    }

    override fun debug(msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun debug(format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun debug(format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Here the copy precedes setting the flag, and the null branch ends with an explicit return;
     * since nothing follows the if, the behaviour matches the vararg trace overload.
     */
    override fun debug(format: String?, vararg arguments: Any?) {
        val unit: Unit?
        if (sink != null) {
            Arrays.copyOf(arguments, arguments.size)
            unit = Unit
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(arguments, arguments.size)
            logger.javaClass
            // The return only leaves a method that is already at its end, so the sink and no-sink
            // outcomes are unchanged by it.
            return
        }
    }

    override fun debug(msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isDebugEnabled(marker: Marker?): Boolean {
        return logger.isDebugEnabled(marker)
    }

    override fun debug(marker: Marker?, msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun debug(marker: Marker?, format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun debug(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Marker vararg debug follows the trace pattern: one discarded copy of argArray per call, with
     * the fallback logger touched only when there is no sink.
     */
    override fun debug(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            unit = Unit
            Arrays.copyOf(argArray, argArray.size)
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(argArray, argArray.size)
            logger.javaClass
        }
    }

    override fun debug(marker: Marker?, msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isInfoEnabled(): Boolean {
        return logger.isInfoEnabled()
    }

    override fun info(msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun info(format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun info(format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Same copy-then-flag ordering as the vararg debug overload; the copy happens before the
     * branch outcome matters, so it runs for both sink states.
     */
    override fun info(format: String?, vararg arguments: Any?) {
        val unit: Unit?
        if (sink != null) {
            Arrays.copyOf(arguments, arguments.size)
            unit = Unit
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(arguments, arguments.size)
            logger.javaClass
            return
        }
    }

    override fun info(msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isInfoEnabled(marker: Marker?): Boolean {
        return logger.isInfoEnabled(marker)
    }

    override fun info(marker: Marker?, msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun info(marker: Marker?, format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun info(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Marker vararg info copies argArray exactly once whichever branch runs, e.g. a two-element
     * array yields one new two-element array.
     */
    override fun info(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            unit = Unit
            Arrays.copyOf(argArray, argArray.size)
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(argArray, argArray.size)
            logger.javaClass
        }
    }

    override fun info(marker: Marker?, msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isWarnEnabled(): Boolean {
        return logger.isWarnEnabled()
    }

    override fun warn(msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun warn(format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun warn(format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Vararg warn mirrors vararg info: a single discarded copy per call, and the trailing return
     * has no effect on the outcome.
     */
    override fun warn(format: String?, vararg arguments: Any?) {
        val unit: Unit?
        if (sink != null) {
            Arrays.copyOf(arguments, arguments.size)
            unit = Unit
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(arguments, arguments.size)
            logger.javaClass
            return
        }
    }

    override fun warn(msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isWarnEnabled(marker: Marker?): Boolean {
        return logger.isWarnEnabled(marker)
    }

    override fun warn(marker: Marker?, msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun warn(marker: Marker?, format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun warn(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * As in the other marker vararg overloads, the flag is set before the copy, and the second
     * block runs only for a missing sink.
     */
    override fun warn(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            unit = Unit
            Arrays.copyOf(argArray, argArray.size)
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(argArray, argArray.size)
            logger.javaClass
        }
    }

    override fun warn(marker: Marker?, msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isErrorEnabled(): Boolean {
        return logger.isErrorEnabled()
    }

    override fun error(msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun error(format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun error(format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Vararg error follows the same two-step flow, so error-level calls with arguments do no more
     * work than lower levels.
     */
    override fun error(format: String?, vararg arguments: Any?) {
        val unit: Unit?
        if (sink != null) {
            Arrays.copyOf(arguments, arguments.size)
            unit = Unit
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(arguments, arguments.size)
            logger.javaClass
            return
        }
    }

    override fun error(msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isErrorEnabled(marker: Marker?): Boolean {
        return logger.isErrorEnabled(marker)
    }

    override fun error(marker: Marker?, msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun error(marker: Marker?, format: String?, arg: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun error(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    /**
     * Last vararg overload; like the rest, it reads neither the marker nor the format string.
     */
    override fun error(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            unit = Unit
            Arrays.copyOf(argArray, argArray.size)
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(argArray, argArray.size)
            logger.javaClass
        }
    }

    /**
     * Final overload: marker, message and throwable are ignored, and the fallback logger is
     * touched only when no sink was created.
     */
    override fun error(marker: Marker?, msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }
}
