package util

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import events.NavigationEvent
import model.Marker
import org.greenrobot.eventbus.EventBus

// Marker helpers.
object CoroutineContextUtils {
    @JvmStatic
    fun getMarkerId(marker: Marker): String? = marker.id

    @JvmStatic
    fun getPosition(marker: Marker): Parcelable? =
        if (marker.latitude != null && marker.longitude != null) LatLng(marker.latitude, marker.longitude) else null

    // Navigates to the marker's page or url.
    @JvmStatic
    fun openMarker(marker: Marker) = EventBus.getDefault().post(NavigationEvent(pageId = marker.pageId, url = marker.url))
}
