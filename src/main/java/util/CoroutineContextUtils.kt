/*
 * Helpers that turn a Marker into a map position and into a navigation event.
 */
package util

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import events.NavigationEvent
import model.Marker
import org.greenrobot.eventbus.EventBus

// Marker helpers.
object CoroutineContextUtils {
    fun getMarkerId(marker: Marker): String? = marker.id

    /**
     * When either coordinate is missing the result is null, so a half-filled marker gets no
     * position.
     */
    fun getPosition(marker: Marker): Parcelable? =
        if (marker.latitude != null && marker.longitude != null) LatLng(marker.latitude, marker.longitude) else null

    /**
     * Posts to the default EventBus, where a NavigationEvent subscriber opens the page or url.
     */
    fun openMarker(marker: Marker) = EventBus.getDefault().post(NavigationEvent(pageId = marker.pageId, url = marker.url))
}
