// Stands in for the Maps SDK's Binder base classes and Parcel helpers under their obfuscated names.
package com.google.android.gms.internal.maps

import android.os.BadParcelableException
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

// A listener stub: checks the interface token and hands the call to zza.
abstract class zzb(private val descriptor: String) : Binder(), IInterface {
    init {
        attachInterface(this, descriptor)
    }

    override fun asBinder(): IBinder = this

    protected abstract fun zza(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code > LAST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(descriptor)
        return zza(code, data, reply ?: Parcel.obtain(), flags)
    }
}

// A proxy to a remote delegate.
open class zza(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun zza(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    // Sends the call and gives the reply, read past its exception header.
    fun zzJ(code: Int, data: Parcel): Parcel {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } catch (e: RuntimeException) {
            reply.recycle()
            throw e
        } finally {
            data.recycle()
        }
        return reply
    }

    fun zzc(code: Int, data: Parcel) = zzJ(code, data).recycle()
}

object zzc {
    @JvmStatic
    fun zzc(p: Parcel) {
        val left = p.dataAvail()
        if (left > 0) throw BadParcelableException("Parcel data not fully consumed, unread size: $left")
    }

    @JvmStatic
    fun zzd(p: Parcel, value: Parcelable?) {
        if (value == null) p.writeInt(0) else { p.writeInt(1); value.writeToParcel(p, 0) }
    }

    @JvmStatic
    fun zze(p: Parcel, value: IInterface?) = p.writeStrongBinder(value?.asBinder())
}

// A marker's delegate: zzi its tag, zzD shows its info window.
interface zzad : IInterface {
    fun zzi(): IInterface?
    fun zzD()
}

object zzac {
    /**
     * Only a local marker delegate passes; any other binder fails the cast, where the SDK wraps a
     * remote binder in a proxy.
     */
    @JvmStatic
    fun zzb(binder: IBinder): zzad = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate") as zzad
}
