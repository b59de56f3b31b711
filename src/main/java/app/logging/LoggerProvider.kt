package app.logging

import org.slf4j.Logger

/** Hands [DelegatingLogger] a sink for its class, or none. */
fun interface LoggerProvider {
    fun createSink(type: Class<*>): Logger?
}
