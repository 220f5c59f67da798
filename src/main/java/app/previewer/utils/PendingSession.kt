package app.previewer.utils

import logger.LogSink
import org.slf4j.helpers.NOPLogger

// The logger handed out when logging is off.
object PendingSession {
    @JvmField
    val instance: LogSink = NOPLogger.NOP_LOGGER
}
