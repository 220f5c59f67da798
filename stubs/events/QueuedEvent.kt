// Stand-in for slf4j's SubstituteLoggingEvent.
package events

import app.previewer.utils.EventSink

class QueuedEvent {
    @JvmField var sink: EventSink? = null
    @JvmField var arguments: Array<Any?>? = null
}
