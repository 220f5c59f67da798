/*
 * Builds analytics event parameters and sends tracking events to the app's tracking service.
 * logEvent keeps enabled events in the in-memory logged list. track posts each event alone as a
 * batch request through the shared HTTP client, and only when the current app has an analytics
 * service. recordEvent fills an AnalyticsEvent with the session id, the stored user id and the
 * current time.
 */
package analytics

import android.os.Bundle
import app.deeplink.PreferenceStore
import app.pages.AppPages
import app.pages.PageHelpers
import app.previewer.utils.PreviewerUtils
import app.utils.AppUtils
import com.tormenix.previewer.BravoApp
import events.AnalyticsEvent
import events.EventProperties
import helpers.isPreviewBuild
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.UUID

// Firebase/Facebook analytics and the app's own tracking service.
object Analytics {
    // The Firebase and Facebook SDKs are not in this build: enabled events are kept here instead.
    @JvmField val logged = ArrayList<Pair<String, Bundle>>()
    /**
     * Made once, when the object is first used, so every event in one process shares it.
     */
    private val session = UUID.randomUUID().toString()

    @JvmStatic fun logEvent(enabled: Boolean, name: String, params: Bundle) {
        // Disabled events are dropped without a trace.
        if (enabled) logged.add(name to params)
    }

    @JvmStatic fun baseParams(deviceId: String, eventId: String) = Bundle().apply {
        putString("device_id", deviceId)
        putString("event_id", eventId)
        // appId is empty when no app is loaded.
        putString("app_id", AppPages.appId())
    }

    @JvmStatic fun createEventBundle(deviceId: String, eventId: String) = baseParams(deviceId, eventId)

    // Flushes the Facebook event queue; nothing is queued without the SDK.
    @JvmStatic fun sendFacebookEvents(enabled: Boolean) = Unit

    @JvmStatic fun flush(enabled: Boolean) = sendFacebookEvents(enabled)

    @JvmStatic fun newEventId() = UUID.randomUUID().toString()

    @JvmStatic fun sessionId(): String? = session

    @JvmStatic fun eventProperties(id: String) = EventProperties(id)

    @JvmStatic fun track(event: AnalyticsEvent) {
        // With no analytics service on the current app, the event is not sent at all.
        if (!with(AppUtils) { BravoApp.currentApp.hasAnalyticsService() }) return
        PreviewerUtils.getHttpClient().newCall(AppUtils.buildTrackingBatchRequest(arrayListOf(event)))
            .enqueue(object : Callback {
                // Failures are ignored and a response is only closed, so callers never learn
                // whether the event arrived.
                override fun onFailure(call: Call, e: IOException) = Unit
                override fun onResponse(call: Call, response: Response) = response.close()
            })
    }

    @JvmStatic fun recordEvent(name: String, id: String) = track(
        AnalyticsEvent(
            "track", name, sessionId(), PreferenceStore.getString(PageHelpers.versionedAppKey("user_id")),
            isPreviewBuild(), eventProperties(id), System.currentTimeMillis().toString()
        )
    )

    // A preview code was accepted for the app with this id.
    @JvmStatic fun record(id: String) = recordEvent("App Previewed", id)
}
