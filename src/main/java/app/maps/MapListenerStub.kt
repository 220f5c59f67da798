/*
 * Binder stub that receives marker-click or info-window-click calls from the Google Maps service
 * and maps the clicked map marker back to an app Marker. The constructor chosen sets both the
 * interface descriptor passed to zzb and kind, which zza switches on. For both kinds, zza reads
 * the map marker's binder, fetches its tag and compares the tag's string form with each Marker's
 * id. On a marker click, a match with a title moves the camera and calls zzD, while a match
 * without a title is opened; on an info-window click, any match is opened.
 */
package app.maps

import A0.k_2
import E3.s_2
import I1.c
import P1.a_2
import Q1.f
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.maps.zzac
import com.google.android.gms.internal.maps.zzb
import com.google.android.gms.internal.maps.zzc
import fetch.FetchBlock
import l2.b_2
import model.Marker
import state.MarkerHolder
import util.CoroutineContextUtils

class MapListenerStub : zzb {
    /**
     * 0 for the marker-click listener and 1 for the info-window listener; zza treats any value
     * other than 0 like 1.
     */
    val kind: Int
    /**
     * Holds a MarkerHolder when kind is 0 and a FetchBlock when kind is 1, and zza casts it to
     * match.
     */
    val listener: Any

    constructor(fetchBlock: FetchBlock) : super("com.google.android.gms.maps.internal.IOnInfoWindowClickListener") {
        this.kind = 1
        this.listener = fetchBlock
    }

    constructor(markerHolder: MarkerHolder) : super("com.google.android.gms.maps.internal.IOnMarkerClickListener") {
        this.kind = 0
        this.listener = markerHolder
    }

    /**
     * Handles only transaction code 1 and returns false for any other code, without writing a
     * reply.
     */
    public override fun zza(code: Int, `in`: Parcel, out: Parcel, flags: Int): Boolean {
        when (kind) {
            0 -> {
                if (code != 1) {
                    return false
                } else {
                    val binder: IBinder = `in`.readStrongBinder()
                    zzc.zzc(`in`)
                    val statuses = zzac.zzb(binder)
                    Preconditions.checkNotNull<Any?>(statuses)
                    var resolved: Marker? = null
                    val holder = this.listener as MarkerHolder
                    val markers = (listener as MarkerHolder).animationInfo.markers
                    // The clicked map marker's tag holds the id of the matching marker.
                    if (markers != null) {
                        val iter = markers.iterator()
                        while (true) {
                            if (!iter.hasNext()) break
                            val candidate = iter.next()
                            val markerId = CoroutineContextUtils.getMarkerId(candidate)
                            // The tag is fetched again over the binder for each candidate, and a
                            // RemoteException is rethrown wrapped in s_2.
                            val id = try {
                                c.b(statuses.zzi())
                            } catch (exc: RemoteException) {
                                throw s_2(exc)
                            }
                            // A null tag gives a null string, so it matches only a null id.
                            if (markerId == id?.toString()) {
                                resolved = candidate
                                break
                            }
                        }
                    }
                    // Only a matched Marker with a non-null title takes the camera branch; a match
                    // without a title is opened instead, and no match just gets the reply.
                    val title = resolved?.details?.title
                    if (title != null) {
                        val pos = CoroutineContextUtils.getPosition(resolved!!)
                        // Animate the camera to the marker's position.
                        if (pos != null) {
                            val cameraWrapper = try {
                                val delegate = b_2.a
                                Preconditions.checkNotNull(delegate, "CameraUpdateFactory is not initialized")
                                val args = delegate.zza()
                                zzc.zzd(args, pos)
                                // Calls the factory delegate with code 8, then wraps the returned
                                // binder, with 0, in a_2 as the camera update.
                                val reply = delegate.zzJ(8, args)
                                val iObj = c.a(reply.readStrongBinder())
                                reply.recycle()
                                a_2(iObj, 0)
                            } catch (exc: RemoteException) {
                                throw s_2(exc)
                            }
                            // The update is handed through call code 5 to the f object held in the
                            // holder's jsonHolder.
                            val jsonHolder = holder.jsonHolder as k_2
                            try {
                                val listener = jsonHolder.b as f
                                val argsWrapper = listener.zza()
                                zzc.zze(argsWrapper, cameraWrapper.a)
                                listener.zzc(5, argsWrapper)
                            } catch (exc: RemoteException) {
                                throw s_2(exc)
                            }
                        }
                        try {
                            statuses.zzD()
                        } catch (exc: RemoteException) {
                            throw s_2(exc)
                        }
                    } else if (resolved != null) {
                        CoroutineContextUtils.openMarker(resolved)
                    }
                    // Writes an int 0 after the no-exception header, whether or not a marker
                    // matched.
                    out.writeNoException()
                    out.writeInt(0)
                    return true
                }
            }
            else -> {
                if (code != 1) {
                    return false
                } else {
                    val binder = `in`.readStrongBinder()
                    zzc.zzc(`in`)
                    val ctrl = zzac.zzb(binder)
                    Preconditions.checkNotNull<Any?>(ctrl)
                    val target = this.listener as FetchBlock
                    val tag = try {
                        c.b(ctrl.zzi())
                    } catch (exc: RemoteException) {
                        throw s_2(exc)
                    }
                    val token = tag?.toString()
                    var op: Marker? = null
                    // The first Marker whose id equals the tag's string is used, and this reply
                    // carries no value after the header.
                    for (candidate in target.markers as List<Marker>) {
                        if (CoroutineContextUtils.getMarkerId(candidate) == token) {
                            op = candidate
                            break
                        }
                    }
                    if (op != null) {
                        CoroutineContextUtils.openMarker(op)
                    }
                    out.writeNoException()
                    return true
                }
            }
        }
    }
}
