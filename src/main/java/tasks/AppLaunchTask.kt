/*
 * Loads the app definition at startup, records install and preview analytics, prepares config and
 * fonts, caches media for loading pages, then starts BravoActivity and finishes InitActivity. run
 * gets the app on the IO dispatcher: the cached copy when refreshing, a fetched one for remote
 * apps, and otherwise a fallback. If the app is null or has no pages, an error alert is shown and
 * the method returns early. Otherwise config handling and font caching complete before the media
 * downloads begin and the next activity starts. Media downloads run in GlobalScope and are not
 * awaited.
 */
package tasks

import analytics.Analytics
import android.content.Intent
import app.pages.AppPages
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import com.tormenix.previewer.activities.InitActivity
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.onesignal.o1_2
import config.ConfigEndpoint
import app.deeplink.DeepLinkRouter
import app.deeplink.PreferenceStore
import device.DeviceInfo
import events.AnalyticsEvent
import files.UriUtils
import helpers.containsTag
import helpers.isPreviewBuild
import helpers.isRemoteApp
import helpers.isTrackingEnabled
import helpers.needsUpdate
import helpers.newRequestBuilder
import helpers.resetCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ResponseCallback
import app.pages.PageHelpers.versionedAppKey as prefKey
import app.previewer.utils.PreviewerUtils
import text.StringUtils.hasText as hasContent
import timber.log.Timber
import app.previewer.util.showSimpleErrorAlert
import views.LottieLoader
import views.hasType
import java.util.UUID

class AppLaunchTask(private val activity: InitActivity, private val updatingJson: Boolean) {
    suspend fun run() {
        val app = when {
            // Each branch runs its block on the IO dispatcher. The result may be null, and the
            // page check below deals with that case.
            activity.isRefreshing -> withContext(Dispatchers.IO, loadCachedAppBlock(activity))
            isRemoteApp() -> withContext(Dispatchers.IO, fetchAppBlock())
            else -> withContext(Dispatchers.IO, fallbackAppBlock())
        }

        // A cache reset needs three things: a refreshing or remote app, UriUtils reporting that an
        // update is wanted, and needsUpdate on the loaded app. The && chain stops at the first
        // false condition, so later checks are skipped.
        if ((activity.isRefreshing || isRemoteApp()) &&
            UriUtils.shouldUpdateApp(activity) &&
            needsUpdate(app)
        ) {
            resetCache(app)
        }

        val appPages = app?.details?.menu?.pages

        // isNullOrEmpty also covers a broken chain, so an app with no details, menu or pages goes
        // to the error branch.
        if (app != null && !appPages.isNullOrEmpty()) {
            val appId = app.appId
            o1_2.T("appIdForeground", "$appId|true")
            // previewUrl is used only when it has text. Otherwise the app id is appended to the
            // service path, so id 42 ends in /devices/apps/42.
            PreviewerUtils.setCurrentApp(
                app,
                if (activity.previewUrl?.let { hasContent(it) } == true) activity.previewUrl else "https://apps-service.example/devices/apps/" + appId
            )

            // If the app hasn't been registered, fire "App Installed" event
            Analytics.let {
                // The first argument gates the event: it is sent only while the registered flag is
                // unset and tracking is on. The flag is set afterward either way, so later
                // launches skip it.
                it.logEvent(
                    !PreferenceStore.hasFlag("firebase_device_registered") && isTrackingEnabled(BravoApp.appContext),
                    "App Installed",
                    Analytics.baseParams(
                        DeviceInfo.deviceId(),
                        UUID.randomUUID().toString()
                    )
                )

                PreferenceStore.setFlag("firebase_device_registered")

                val facebookEnabled =
                    !PreferenceStore.hasFlag("facebook_device_registered") && isTrackingEnabled(BravoApp.appContext)
                Analytics.baseParams(
                    DeviceInfo.deviceId(),
                    UUID.randomUUID().toString()
                )
                // The Facebook send follows the same gate, and its flag is also set even when
                // nothing was sent.
                it.sendFacebookEvents(facebookEnabled)
                PreferenceStore.setFlag("facebook_device_registered")
            }

            if (activity.isRefreshing || isRemoteApp()) {
                // The request is enqueued and not awaited. ResponseCallback handles the reply.
                newRequestBuilder().run {
                    this.url("https://apps-service.example/apps/" + AppPages.appId())
                    this.method("GET", null)
                    build()
                }.apply {
                    FirebasePerfOkHttpClient.enqueue(
                        PreviewerUtils.getHttpClient().newCall(this),
                        ResponseCallback(29)
                    )
                }
            }

            // If it's from preview, fire "App Previewed" event
            if (activity.intent.getBooleanExtra("is_app_previewed", false)) {
                val url = activity.previewUrl

                // The preview URL goes both into this bundle and into the properties of the
                // tracked event below.
                Analytics.baseParams(DeviceInfo.deviceId(), UUID.randomUUID().toString()).apply {
                    putString("url", url)
                }.let { bundle ->
                    Analytics.logEvent(
                        isTrackingEnabled(BravoApp.appContext),
                        "App Previewed",
                        bundle
                    )
                    Analytics.sendFacebookEvents(isTrackingEnabled(BravoApp.appContext))
                }

                val bravoAppPreviewId = Analytics.newEventId().also {
                    PreferenceStore.putString("bravolytics_app_previewed_id", it)
                }

                Analytics.track(
                    AnalyticsEvent(
                        "track",
                        "App Previewed",
                        Analytics.sessionId(),
                        PreferenceStore.getString(prefKey("user_id")),
                        isPreviewBuild(),
                        Analytics.eventProperties(bravoAppPreviewId).also {
                            it.url = url
                        },
                        System.currentTimeMillis().toString()
                    )
                )
            }

            // If the app needs config endpoint call and it wasn't done yet, do it
            val flags = app.details?.flags
            // Config is handled only for apps other than the excluded id that have enabled,
            // visible or required set. Null flags count as none set.
            if (appId != "EXCLUDED_APP_ID" &&
                (flags?.enabled == true || flags?.visible == true || flags?.required == true)
            ) {
                // If the app hasn't been cached yet from the global cache, do it
                if (BravoApp.config == null) {
                    Timber.d("App needs config call and it's not cached")

                    // Check if the app has config endpoint prefs yet
                    val configEndpointJson = PreferenceStore.getString(
                        prefKey("config_endpoint_json")
                    )
                    // A saved JSON string is decoded and saved. If decoding throws, the endpoint
                    // is fetched instead, so a corrupt stored value does not halt startup.
                    if (configEndpointJson != null && hasContent(configEndpointJson)) {
                        Timber.d("App has config saved in prefs")
                        try {

                            PreviewerUtils.saveConfig(
                                PreviewerUtils.getJsonParser()
                                    .decodeFromString(ConfigEndpoint.serializer(), configEndpointJson)
                            )
                        } catch (e: java.lang.Exception) {
                            Timber.e("App had an exception parsing configEndpointJson: %s", e.localizedMessage)
                            activity.fetchConfigEndpoint()
                        }
                    } else {
                        Timber.d("App does not have config saved in prefs; getting it from the endpoint")
                        // Doing config endpoint call
                        activity.fetchConfigEndpoint()
                    }
                }
            }

            // Do font caching task
            val initActivity = activity
            // coroutineScope suspends until the font task and the children it starts in this scope
            // finish, so fonts are cached before BravoActivity launches.
            coroutineScope {
                FontCacheTask(app, initActivity).run(this)
            }
        } else {
            Timber.e(
                "Json App is null or App does not have pages: %s",
                app
            )
            val statusCode = app?.statusCode
            // A non-200 status shows the app's own message. A null app, a missing code, or a 200
            // with no pages shows a generic message naming the preview URL.
            if (app != null && statusCode != null && statusCode != 200) {
                // Display alert
                activity.showSimpleErrorAlert(
                    app.message,
                    activity.previewUrl
                )
            } else {
                activity.showSimpleErrorAlert(
                    "Error loading app " + activity.previewUrl
                )
            }
            // Returning here leaves InitActivity open and skips media caching and the launch.
            return
        }

        // Cache the source of every lottie or gif component of the pages in loading state
        appPages?.forEach {
            it.tags?.let { tags ->
                if (containsTag("state:loading", tags)) {
                    Timber.d("COMPONENT CACHING: Caching lotties for page: %s", it.name)
                    it.groups?.forEach {
                        it.items?.forEach { component ->
                            if (hasType(component, "component:lottie") || hasType(component, "component:gif")) {
                                // A null media URL skips that component. Each resolved URL gets
                                // its own GlobalScope coroutine, which is not tied to the activity
                                // and keeps running after finish.
                                AppPages.mediaUrl(component.source, false)?.apply {
                                    GlobalScope.launch {
                                        LottieLoader(this@apply).run()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        activity.startActivity(
            Intent(activity, BravoActivity::class.java)
                .putExtra("unlink", activity.unlink)
                .putExtra("updating_json", updatingJson)
        )

        DeepLinkRouter.reset()
        // Finishing removes the init screen from the back stack after the deep link state is
        // cleared.
        activity.finish()
    }
}
