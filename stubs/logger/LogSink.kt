// Stands in for slf4j's Logger under the name the app uses.
package logger

typealias LogSink = org.slf4j.Logger
