/*
 * Hands out SLF4J's no-operation logger, which discards every call.
 */
package app.previewer.utils

import org.slf4j.Logger
import org.slf4j.helpers.NOPLogger

// The logger handed out when logging is off.
object PendingSession {
    @JvmField
    val instance: Logger = NOPLogger.NOP_LOGGER
}
