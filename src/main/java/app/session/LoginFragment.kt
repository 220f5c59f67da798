/*
 * Holds the login screen's session, location client and config. onAttach creates the location
 * client once, and refreshLoginState reads the auth token, then may refresh the menu and reload
 * the page. applyConfig saves a fetched config and stores it on the fragment along with the
 * provider flag.
 */
package app.session

import ads.LoginSession
import android.content.Context
import app.bravo.utils.ResultUtils
import app.previewer.utils.PreviewerUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.tormenix.previewer.activities.BravoActivity
import config.ConfigEndpoint

// The login screen: holds the session, the location client and the config its login options follow.
class LoginFragment : BravoFragment() {
    var session: LoginSession? = null
    var locationClient: FusedLocationProviderClient? = null
    var config: ConfigEndpoint? = null
    var canHandleLoginProviders = false
    var loggedIn = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created only if missing, so a reattached fragment keeps its client.
        if (locationClient == null) locationClient = FusedLocationProviderClient(context)
    }

    // The session is there: the device location can be fetched for it.
    fun onSessionReady() = fetchLocation()

    // Re-reads whether the user is logged in; the menu and the page follow when asked.
    fun refreshLoginState(refreshMenu: Boolean, closeDrawer: Boolean, reload: Boolean, fromCache: Boolean) {
        loggedIn = ResultUtils.isAuthenticated()
        // Skipped when the host activity is null or is not a BravoActivity.
        if (refreshMenu) (activity as? BravoActivity)?.refreshMenu(loggedIn, closeDrawer)
        // fromCache true makes reloadPage receive false.
        if (reload) reloadPage(!fromCache)
    }

    companion object {
        // The app's config, kept in memory and prefs (BravoApp.configEndpoint is the cache fetchToken reads).
        @JvmStatic fun applyConfig(fragment: LoginFragment, canHandleLoginProviders: Boolean, config: ConfigEndpoint) {
            PreviewerUtils.saveConfig(config)
            fragment.config = config
            fragment.canHandleLoginProviders = canHandleLoginProviders
        }
    }
}
