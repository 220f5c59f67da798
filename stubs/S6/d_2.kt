// Stands in for the obfuscated greenrobot EventBus; hands on to org.greenrobot.eventbus.EventBus.
package S6

import org.greenrobot.eventbus.EventBus

class d_2(private val bus: EventBus) {
    fun e(subscriber: Any): Boolean = bus.isRegistered(subscriber)
    fun f(event: Any) = bus.post(event)
    fun j(subscriber: Any) = bus.register(subscriber)
    fun l(subscriber: Any) = bus.unregister(subscriber)

    companion object {
        @JvmStatic fun b() = d_2(EventBus.getDefault())
    }
}
