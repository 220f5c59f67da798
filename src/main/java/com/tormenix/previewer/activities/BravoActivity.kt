/*
 * Runs the main screen. onCreate binds the layout's views, builds the drawer menu for the current
 * sign-in state and, on a fresh start only, shows the start page. While started, it listens on the
 * event bus for navigation and app-update events. Google sign-in comes back through
 * onActivityResult, and login steps end through the loading-dialog helpers. updateLoginState
 * stores the sign-in flag and rebuilds the menu.
 */
package com.tormenix.previewer.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import app.auth.AuthManager
import app.bravo.utils.ResultUtils
import app.deeplink.DeepLinkRouter
import app.pages.isLoginScreen
import app.pages.clearSessionPrefs
import app.pages.saveScopedPref
import app.previewer.util.navigateToPage
import app.previewer.util.showLoadingDialog
import app.previewer.util.openNewApp
import app.previewer.util.registerEventBus
import app.previewer.util.unregisterEventBus
import events.NavigationEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.session.pageTitle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.tormenix.previewer.BravoApp
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import event.PreviewEvent
import helpers.appUrl
import loading.LoadingDialog
import tasks.PickerAndLoginCallbacks
import updates.AppUpdateEvent

// The main screen: hosts the page fragments, the drawer menu and the loading view
class BravoActivity : AppCompatActivity() {
    var drawerLayout: DrawerLayout? = null
    var loadingLayout: View? = null
    var contentLayout: ViewGroup? = null
    var backgroundView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bravo)
        drawerLayout = findViewById(R.id.drawer_menu)
        loadingLayout = findViewById(R.id.loading_layout)
        contentLayout = findViewById(R.id.content_layout)
        backgroundView = findViewById(R.id.background_view)
        // With no app loaded, the menu list is simply emptied.
        refreshMenu(ResultUtils.isAuthenticated(), false)
        // Skipped on recreation, because the fragment manager restores the pages that were shown.
        if (savedInstanceState == null) showStartPage()
    }

    // The start page is the root: shown as a pending load, it gets no back-stack entry
    private fun showStartPage() {
        // The flag is set only for the duration of this one navigation call.
        DeepLinkRouter.pageLoadPending = true
        navigateToPage(DeepLinkRouter.getStartPageAndCheckScopes(intent, false))
        DeepLinkRouter.pageLoadPending = false
    }

    override fun onStart() {
        super.onStart()
        // Events reach this activity only between onStart and onStop; anything posted while it is
        // stopped is not delivered here.
        registerEventBus()
    }

    override fun onStop() {
        unregisterEventBus()
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNavigationEvent(event: NavigationEvent) = DeepLinkRouter.handleNavigationEvent(this, event)

    // A silent app.updated push: the loaded app is loaded again by InitActivity, with updating_json
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppUpdateEvent(event: AppUpdateEvent) {
        // Only an event with update set restarts the launch. This activity finishes so the
        // reloaded app opens fresh.
        if (!event.update) return
        startActivity(Intent(this, InitActivity::class.java).putExtra("new_app_url", appUrl()).putExtra("updating_json", true))
        finish()
    }

    fun clearBackStack() {
        // A null name with INCLUSIVE pops every entry, leaving only fragments that were added
        // without the back stack.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun resetNavigation() {
        DeepLinkRouter.reset()
        showStartPage()
    }

    fun setTopBarVisible(visible: Boolean) {
        // Does nothing when the layout has no top_bar.
        findViewById<View>(R.id.top_bar)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // Rebuilds the drawer's page list; login pages are left out once the user is authenticated
    fun refreshMenu(isAuthenticated: Boolean, closeDrawer: Boolean) {
        val list = findViewById<LinearLayout>(R.id.menu_list) ?: return
        list.removeAllViews()
        // enabled must be exactly true, so null counts as disabled. For example, a login page is
        // dropped when isAuthenticated is true and listed when it is false.
        BravoApp.currentApp?.details?.menu?.pages?.filter { it.enabled == true && !(isAuthenticated && isLoginScreen(it)) }?.forEach { page ->
            list.addView(TextView(this).apply {
                text = pageTitle(page)
                // AnimationController.applyAnimation matches this tag to mark the selected entry.
                tag = page.id
                setPadding(48, 32, 48, 32)
                setOnClickListener { drawerLayout?.closeDrawers(); DeepLinkRouter.openPageAndSelectMenu(this@BravoActivity, page) }
            })
        }
        if (closeDrawer) drawerLayout?.closeDrawers()
    }

    fun onPreviewAppEvent(event: PreviewEvent) = openNewApp(event.url, true)

    // The auth built from the app's own sign-in config (initAuth runs before each sign-in)
    val auth: FirebaseAuth? get() = BravoApp.firebaseAuthStatic

    // Ends a login step: the loader's callback runs and the loading view is hidden
    fun hideLoading(loadingDialog: LoadingDialog?, funcSuccess: Boolean) = showLoadingDialog(loadingDialog, process = funcSuccess)

    /**
     * hideDialog and finishLogin forward their arguments unchanged, so all three end a login step
     * the same way.
     */
    fun hideDialog(dialog: LoadingDialog?, success: Boolean) = hideLoading(dialog, success)

    fun finishLogin(loadingDialog: LoadingDialog?, success: Boolean) = hideLoading(loadingDialog, success)

    // After a sign-in (signedOut false) or an account deletion (true): the stored login flag, then the menu
    fun updateLoginState(signedOut: Boolean, refresh: Boolean) {
        // Signing out clears the session prefs; signing in stores app_user_logged_in.
        if (signedOut) clearSessionPrefs() else saveScopedPref(true, "app_user_logged_in")
        // The menu is rebuilt as authenticated after a sign-in, so login pages leave the drawer,
        // and the drawer is closed.
        if (refresh) refreshMenu(!signedOut, true)
    }

    // Google sign-in (request code 79): the account signs in, PickerAndLoginCallbacks takes the outcome
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 79 is handled here; every result has already gone to super.
        if (requestCode != 79) return
        val callbacks = PickerAndLoginCallbacks(this)
        // When the account cannot be read, the failure goes straight to the callbacks. On success,
        // the id token becomes a Google credential, and the callbacks receive the completion of
        // that sign-in.
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(this) { account ->
            AuthManager.getAuth(this)?.signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))?.addOnCompleteListener(this, callbacks)
        }.addOnFailureListener(this, callbacks)
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    fun loadBitmap(path: String): Bitmap? = BitmapFactory.decodeFile(path)

    fun processLoaderCompletionCallback(dialog: LoadingDialog, process: Boolean) {
        dialog.complete(process)
    }

    companion object {
        // Chat opens over the start page, with the drawer closed
        @JvmStatic
        fun resetChat(activity: BravoActivity) {
            // The back stack is cleared first and the drawer closed second, which leaves the root
            // page visible.
            activity.clearBackStack()
            activity.drawerLayout?.closeDrawers()
        }
    }
}
