// Stands in for the GMS ObjectWrapper and IObjectWrapper.Stub under their obfuscated name.
package I1

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

class ObjectWrapper(@JvmField val value: Any?) : Binder(), IInterface {
    init {
        attachInterface(this, c.DESCRIPTOR)
    }

    override fun asBinder(): IBinder = this
}

object c {
    const val DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper"

    @JvmStatic
    fun a(binder: IBinder?): IInterface? = binder?.let { it.queryLocalInterface(DESCRIPTOR) ?: ObjectWrapper(it) }

    /**
     * Gives null for other wrappers, whereas the GMS unwrap reflects or throws.
     */
    @JvmStatic
    fun b(wrapper: IInterface?): Any? = (wrapper as? ObjectWrapper)?.value
}
