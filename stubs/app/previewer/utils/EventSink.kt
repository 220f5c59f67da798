// Stand-in for slf4j's SubstituteLogger: the logger a queued event is replayed to.
package app.previewer.utils

typealias EventSink = log.EventLogger
