package app.logging

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.ILoggerFactory
import org.slf4j.Logger
import org.slf4j.helpers.BasicMDCAdapter
import org.slf4j.helpers.BasicMarkerFactory
import org.slf4j.helpers.NOPLogger
import org.slf4j.spi.SLF4JServiceProvider

/** SLF4J 2 finds this through META-INF/services: every logger it hands out is a [LoggerAdapter]. */
class LoggerAdapterProvider : SLF4JServiceProvider {
    private val loggers = ConcurrentHashMap<String, Logger>()
    private val factory = ILoggerFactory { name ->
        loggers[name] ?: run {
            // A LoggerAdapter asks for its own name while it is built: that lookup gets no adapter.
            loggers[name] = NOPLogger.NOP_LOGGER
            LoggerAdapter(name).also { loggers[name] = it }
        }
    }
    private val markers = BasicMarkerFactory()
    private val mdc = BasicMDCAdapter()

    override fun getLoggerFactory() = factory
    override fun getMarkerFactory() = markers
    override fun getMDCAdapter() = mdc
    override fun getRequestedApiVersion() = "2.0.99"
    override fun initialize() {}
}
