// Stands in for greenrobot EventBus under the name the session code imports.
package events

typealias EventDispatcher = org.greenrobot.eventbus.EventBus
