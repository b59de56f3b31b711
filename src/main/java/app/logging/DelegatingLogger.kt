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
    private val logger: Logger = LoggerFactory.getLogger(type)
    private val sink: Logger? = provider?.createSink(type)

    override fun getName(): String {
        val name = type.name
        return name
    }

    override fun isTraceEnabled(): Boolean {
        val isTraceEnabled = logger.isTraceEnabled()
        return isTraceEnabled
    }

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

    override fun trace(format: String?, vararg arguments: Any?) {
        val unit: Unit?
        if (sink != null) {
            val unit2: Unit = Unit
            unit = unit2
            Arrays.copyOf(arguments, arguments.size)
        } else {
            unit = null
        }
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

    override fun isTraceEnabled(marker: Marker?): Boolean {
        val isTraceEnabled = logger.isTraceEnabled(marker)
        return isTraceEnabled
    }

    override fun trace(marker: Marker?, msg: String?) {
        if (sink == null) {
            logger.javaClass
        }
    }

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

    override fun trace(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            val unit2: Unit = Unit
            unit = unit2
            Arrays.copyOf(argArray, argArray.size)
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(argArray, argArray.size)
            logger.javaClass
        }
    }

    override fun trace(marker: Marker?, msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isDebugEnabled(): Boolean {
        val isDebugEnabled = logger.isDebugEnabled()
        return isDebugEnabled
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
            return
        }
    }

    override fun debug(msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }

    override fun isDebugEnabled(marker: Marker?): Boolean {
        val isDebugEnabled = logger.isDebugEnabled(marker)
        return isDebugEnabled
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

    override fun debug(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            val unit2: Unit = Unit
            unit = unit2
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
        val isInfoEnabled = logger.isInfoEnabled()
        return isInfoEnabled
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
        val isInfoEnabled = logger.isInfoEnabled(marker)
        return isInfoEnabled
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

    override fun info(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            val unit2: Unit = Unit
            unit = unit2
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
        val isWarnEnabled = logger.isWarnEnabled()
        return isWarnEnabled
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
        val isWarnEnabled = logger.isWarnEnabled(marker)
        return isWarnEnabled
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

    override fun warn(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            val unit2: Unit = Unit
            unit = unit2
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
        val isErrorEnabled = logger.isErrorEnabled()
        return isErrorEnabled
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
        val isErrorEnabled = logger.isErrorEnabled(marker)
        return isErrorEnabled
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

    override fun error(marker: Marker?, format: String?, vararg argArray: Any?) {
        val unit: Unit?
        if (sink != null) {
            val unit2: Unit = Unit
            unit = unit2
            Arrays.copyOf(argArray, argArray.size)
        } else {
            unit = null
        }
        if (unit == null) {
            Arrays.copyOf(argArray, argArray.size)
            logger.javaClass
        }
    }

    override fun error(marker: Marker?, msg: String?, t: Throwable?) {
        if (sink == null) {
            logger.javaClass
        }
    }
}
