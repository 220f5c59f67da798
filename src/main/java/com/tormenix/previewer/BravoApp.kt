/*
 * Holds the application object and the process-wide state that the rest of the app reads and
 * writes through static companion fields. onCreate first publishes the instance and context. It
 * then plants a debug log tree once, creates the chat channel on API 26 and above, and tracks the
 * current activity and the count of started activities through lifecycle callbacks. The companion
 * builds the shared HTTP client when the class loads. It also keeps the loaded app, its pages,
 * screens and resources by id, and the sign-in and billing state.
 */
package com.tormenix.previewer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import channels.NotificationChannelHelper
import com.google.firebase.auth.FirebaseAuth
import com.revenuecat.purchases.Package
import config.CometChatSettings
import config.ConfigEndpoint
import configuration.FirebaseConfig
import json.JsonFormat
import model.AppConfig
import model.Page
import model.Resource
import model.Screen
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import timber.log.Timber
import session.NetworkLog
import java.lang.ref.WeakReference

// Plays a page's preview media; stopPreview rewinds it.
class PreviewPlayer(@JvmField val player: MediaPlayer, @JvmField val handler: Handler?) {
    /**
     * True in every state where the player is not playing, which includes never started, stopped
     * and completed.
     */
    val isPaused: Boolean get() = !player.isPlaying
}

class BravoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // These are set first so later steps can reach them; appContext is lateinit and throws if
        // it is read before this line runs.
        instance = this
        appContext = applicationContext
        // Plants only when no tree exists, so repeated creation never doubles the log output.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // The chat channel that chat pushes are posted on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationChannelHelper.prepare()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Counts started minus stopped activities. When one activity switches to another, the
            // next one starts before the previous one stops, so the count stays above zero and
            // appState does not flip to background.
            var started = 0
            // Refreshed on both create and resume, so it follows the activity the user returns to;
            // the weak reference lets a finished activity be collected.
            override fun onActivityCreated(a: Activity, b: Bundle?) { currentActivity = WeakReference(a) }
            override fun onActivityStarted(a: Activity) { started++; appState = "foreground" }
            override fun onActivityResumed(a: Activity) { currentActivity = WeakReference(a) }
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) { if (--started <= 0) appState = "background" }
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            // Cleared only when the destroyed activity is still the current one, so a newer
            // activity's reference survives.
            override fun onActivityDestroyed(a: Activity) { if (currentActivity?.get() === a) currentActivity = null }
        })
    }

    companion object {
        @JvmField var instance: BravoApp? = null
        @JvmStatic lateinit var appContext: Context
        @JvmField var currentActivity: WeakReference<Activity>? = null
        // "foreground" while an activity is started, else "background".
        @JvmField var appState: String? = null

        // The one setting that points the app's service hosts (*.example, the spaces host) at this machine's
        // replacement: system property bravo.services.url or env BRAVO_SERVICES_URL, e.g. http://127.0.0.1:8080.
        @JvmStatic fun buildHttpClient(): OkHttpClient = OkHttpClient.Builder().apply {
            // The system property wins over the environment variable. A value that does not parse
            // as an http or https URL gives null and leaves the client unchanged.
            val local = (System.getProperty("bravo.services.url") ?: System.getenv("BRAVO_SERVICES_URL"))?.toHttpUrlOrNull()
            if (local != null) addInterceptor { chain ->
                val url = chain.request().url
                if (!url.host.endsWith(".example") && !url.host.endsWith("spaces.nexudus.com")) chain.proceed(chain.request())
                else chain.proceed(chain.request().newBuilder().header("X-Forwarded-Host", url.host)
                    .url(url.newBuilder().scheme(local.scheme).host(local.host).port(local.port).build()).build())
            }
        }.build()
        /**
         * Built once when the companion loads, so the override must be set before the first use;
         * after that, only reassigning this field changes the client.
         */
        @JvmField var okHttpClient: OkHttpClient = buildHttpClient()
        @JvmField var jsonParser: JsonFormat = JsonFormat()
        @JvmField val logs: MutableList<NetworkLog> = ArrayList()

        // The loaded app; appConfig is the same app under the name the login and menu code use.
        @JvmField var currentApp: AppConfig? = null
        @JvmStatic var appConfig: AppConfig?
            get() = currentApp
            set(value) { currentApp = value }
        @JvmField var currentAppUrl: String? = null
        /**
         * Null while no app is loaded.
         */
        @JvmStatic val loadedAppId: String? get() = currentApp?.appId
        // A bound page's config kept in memory (AppUtils.applyBoundResponse).
        @JvmField var config: AppConfig? = null
        @JvmField var configEndpoint: ConfigEndpoint? = null
        @JvmField var cometChatSettings: CometChatSettings? = null
        @JvmField var pagesById: MutableMap<String?, Page> = HashMap()
        /**
         * A read-only Map type, so the whole map is replaced rather than edited.
         */
        @JvmField var screensById: Map<String?, Screen> = HashMap()
        @JvmField var resourcesById: MutableMap<String?, Resource> = HashMap()
        @JvmField var previewPlayer: PreviewPlayer? = null
        @JvmField var isIntroAlreadyDisplayed: Boolean? = false
        @JvmField var primaryFlag: Boolean? = null
        @JvmField var secondaryFlag: Boolean? = null

        @JvmField var firebaseConfigStatic: FirebaseConfig? = null
        @JvmField var firebaseAuthStatic: FirebaseAuth? = null

        // The apps service that issues the custom login tokens.
        @JvmField var serverUrl: String? = "https://apps-service.example"
        @JvmField var userIdentifier: String? = null
        @JvmField var deviceScopes: Collection<String>? = null
        @JvmField var lastLocation: Location? = null
        // Billing state: empty (unpaid) unless the billing service reports otherwise.
        @JvmField var entitlements: Collection<String> = emptyList()
        @JvmField var products: Collection<String> = emptyList()
        @JvmField var offeringPackages: List<Package> = emptyList()
    }
}
