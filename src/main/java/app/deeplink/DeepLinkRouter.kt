/*
 * Routes incoming deep links and navigation events to pages of the loaded app, and chooses which
 * page an app starts on. handleDeepLink checks the link's app id. In dev builds it then either
 * verifies access with a HEAD request or requires the link to target the already loaded app, and
 * it passes on to openDeepLinkPage. That method wraps the link in a NavigationEvent for
 * handleNavigationEvent, which stays on the current page, opens the menu, or clears the back stack
 * and posts a delayed NavigationRunnable. getStartPageAndCheckScopes decides among the intro, a
 * stored push page, the dev login, the fallback, the post-login and the home page, and
 * findHomePage swaps in paywall or scope-error pages. All calls share the mutable flags and
 * navigation stack held by this singleton.
 */
package app.deeplink

import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import app.auth.phone.AuthRequestHandler
import app.pages.AppPages
import app.pages.MenuState
import com.google.gson.Gson
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import com.tormenix.previewer.fragments.BottomSheetFragment
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import app.bravo.utils.BravoUtils
import app.bravo.utils.ResultUtils
import components.AnimationController
import components.FragmentFactory
import core.AppServices
import app.previewer.utils.ImageDecoder
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import device.DeviceInfo
import events.ChildFragmentEvent
import events.NavigationEvent
import fragments.BravoFragment
import fragments.NavigationRunnable
import app.session.PageFragment
import kotlinx.coroutines.launch
import logging.Logger
import model.Page
import model.PushPayload
import app.previewer.util.findTopModalFragment
import app.previewer.util.navigateToPage
import app.previewer.util.refreshCurrentPage
import app.previewer.util.restartToMain
import app.previewer.util.runOnUiThreadWithId
import network.NetworkUtils
import app.pages.*
import java.lang.ref.WeakReference
import java.util.regex.Pattern

object DeepLinkRouter {

    /**
     * Zeroed by reset() together with navigationStack.
     */
    @JvmField
    var navigationCount = 0
    /**
     * When true, handleNavigationEvent compares the target with the fragment under the top one, as
     * it does when a bottom sheet is on top.
     */
    @JvmField
    var skipNavigation = false
    @JvmField
    var appLaunchHandled = false
    /**
     * When true, handleNavigationEvent ignores every event.
     */
    @JvmField
    var navigationEnabled = false
    @JvmField
    var drawerOpenPending = false
    @JvmField
    var homePageMarked = false
    /**
     * Holds the modal menu sheet opened by handleNavigationEvent without keeping the fragment
     * alive.
     */
    @JvmField
    var bottomSheetRef: WeakReference<BottomSheetFragment>? = null
    /**
     * Set when getStartPageAndCheckScopes picks the fallback page for a user who is not logged in.
     */
    @JvmField
    var loginPageUsed = false
    @JvmField
    var menuOpened = false
    /**
     * Set when the post-login page is chosen as start page.
     */
    @JvmField
    var postLoginShown = false
    @JvmField
    var startPageResolved = false
    /**
     * Set when the intro page is returned as start page.
     */
    @JvmField
    var introShown = false
    @JvmField
    var pageLoadPending = false
    /**
     * Set each time the modal menu sheet is opened for the start page.
     */
    @JvmField
    var bottomSheetOpened = false
    /**
     * Read by handleNavigationEvent to tell whether the target is already on screen: it checks the
     * entry before the last one, or the only entry. Emptied by reset().
     */
    @JvmField
    val navigationStack = ArrayList<String>()
    @JvmField
    var restoreHandled = false
    @JvmField
    var pendingPageLoad = false
    
    /**
     * Links whose app id fails validation are only logged. In non-dev builds every valid link goes
     * straight to openDeepLinkPage.
     */
    @JvmStatic
    fun handleDeepLink(context: BravoActivity, url: String) {
        val appId = NetworkUtils.extractAppId(url)
        val valid = NetworkUtils.isValidAppId(appId)

        if (!valid) {
            Logger.info("Deeplink clicked from share email: %s", url)
            return
        }

        val isDev = ResultUtils.isDevBuild()
        
        if (isDev) {
            // Matches only the service URL of one app: https, the apps-service host with an
            // optional -dev suffix, the path /devices/apps/ followed by exactly one segment, and
            // an optional trailing slash.
            val p1 = Pattern.compile("^https:\\/\\/apps-service(\\-dev)?\\.appbuilder\\.example\\/devices\\/apps\\/[^\\/]+\\/?$").matcher(url).find()

            if (p1) {
                // Access can only be checked with a session, so unauthenticated users get a
                // message and no request is sent.
                if (!ResultUtils.isAuthenticated()) {
                    context.runOnUiThreadWithId(R.string.deeplink_another_app_already_loaded, null)
                    Logger.warn("Deep link registered, but app was not loaded: %s", url)
                    return
                }

                // Validar acceso a app con petición HEAD
                val client = AppServices.getHttpClient()
                // The HEAD request carries the default headers and asks for no body. Its outcome
                // is handled entirely by AuthRequestHandler, which receives the activity, the app
                // id and the link.
                val requestBuilder = BravoUtils.defaultHeaders()
                requestBuilder.url("https://apps-service.appbuilder.example/devices/apps/$appId")
                requestBuilder.method("HEAD", null)

                // enqueue runs the call asynchronously, wrapped for performance tracing. This
                // method returns at once without navigating.
                FirebasePerfOkHttpClient.enqueue(client.newCall(requestBuilder.build()), AuthRequestHandler(context, appId, url))
                return
            } else {
                // Any other dev-build link opens only inside the app already loaded. A null loaded
                // id counts as a mismatch.
                val loadedAppId = BravoApp.loadedAppId

                // Only a link for the loaded app itself opens here.
                if (loadedAppId == null || loadedAppId != appId) {
                    context.runOnUiThreadWithId(R.string.deeplink_app_needs_to_be_loaded, null)
                    Logger.warn("Deep link registered, but app was not loaded: %s", url)
                    return
                }

                openDeepLinkPage(context, url, appId)
            }
        } else {
            openDeepLinkPage(context, url, appId)
        }
    }
    
    /**
     * Shows the no-access message and logs the id. The app restarts to main only when ResultUtils
     * asks for it.
     */
    @JvmStatic
    fun showNoAccessError(activity: BravoActivity, appId: String) {
        activity.runOnUiThreadWithId(R.string.deeplink_no_access, null)
        Logger.warn("No access to app with id: %s", appId)
        
        if (ResultUtils.shouldRestartApp()) {
            activity.restartToMain()
        }
    }
    
    /**
     * Decides whether an event needs navigation at all. The call returns early when the target
     * page is already showing, or when the target is the menu's first root page, in which case the
     * menu opens instead. Otherwise it clears the back stack, dismisses a dialog for modal targets
     * and posts the navigation.
     */
    @JvmStatic
    fun handleNavigationEvent(activity: BravoActivity, event: NavigationEvent) {
        if (navigationEnabled) return

        // The "already here" checks below act only when this value is false.
        val deviceOnline = event.active
        val diffServer = event.pageId

        if (skipNavigation || activity.findTopModalFragment() is BottomSheetFragment) {
            // Cuando es un BottomSheetFragment usamos la pantalla actual de fondo para
            // obtener el id.
            val fg = activity.supportFragmentManager.fragments
            // lastIndex - 1 picks the fragment beneath the top one, the screen behind the sheet.
            // With fewer than two fragments the index is negative and the check is skipped.
            val index = fg.lastIndex - 1
            if (index >= 0) {
                val currentFragment = activity.supportFragmentManager.fragments[index]
                if (currentFragment is BravoFragment) {
                    val p = currentFragment.page
                    // Pages with a valid url are identified by alias, others by pageId. In this
                    // branch a null alias is not replaced by pageId, unlike the branch below.
                    val currentId = if (p != null && hasValidUrl(p)) {
                        p.alias
                    } else {
                        p?.pageId
                    }

                    if (currentId == diffServer && deviceOnline == false) {
                        // Ya estamos en la Page correcta, limpiamos el stack de fragments por las dudas
                        activity.clearBackStack()
                        return
                    }
                }
            }
        } else if (activity.findTopModalFragment() is BravoFragment) {
            val top = activity.findTopModalFragment() as BravoFragment
            val p = top.page
            val currentId = if (p != null) {
                if (hasValidUrl(p)) {
                    p.alias ?: p.pageId
                } else {
                    p.pageId
                }
            } else {
                null
            }

            if (currentId == diffServer && deviceOnline == false) {
                // Ya estamos en la Page correcta, limpiamos el stack de fragments por las dudas
                activity.clearBackStack()
                return
            }
        }

        val url = event.url

        // The url, when present, is the value matched against the stack; deep-link events always
        // carry one.
        val targetId = url ?: diffServer

        // The match uses case-sensitive substring tests. Example: with stack [home, news] and
        // target home, the entry before the last contains home, so a PageFragment whose pageId
        // contains home completes the match. A null target becomes an empty string, which every
        // entry contains, but the fragment test needs a non-null target, so only the single-entry
        // case can pass with a null target.
        if (
            (
                navigationStack.size >= 2 &&
                navigationStack[navigationStack.size - 2].contains(targetId ?: "", false) &&
                (BravoApp.currentActivity?.get() as BravoActivity).supportFragmentManager.fragments.any {
                    it is PageFragment && targetId != null && (it.page?.pageId ?: return@any false).contains(targetId, false)
                }
            ) ||
            (
                navigationStack.size == 1 &&
                navigationStack[0].contains(targetId ?: "", false)
            )
        ) {
            // A match ends the call only when both event.active and event.flag are false. Other
            // matching events fall through to normal navigation.
            if (deviceOnline == false && event.flag == false) {
                val tag = event.tag
                val page = AppPages.findPage(tag)

                // For a modal or popup target, the dialog tagged with event.tag is dismissed and
                // the page below is refreshed. Any other target clears the back stack and resets
                // navigation.
                if (page != null && isModalOrPopup(page)) {
                    val f = activity.supportFragmentManager.findFragmentByTag(tag)

                    if (f is AppCompatDialogFragment) {
                        f.dismiss()
                    }
                
                    activity.refreshCurrentPage()

                    return
                } else {
                    activity.clearBackStack()
                    activity.resetNavigation()
                    return
                }
            }
        }

        // The first root page of the menu counts as the start page. Targeting it opens the menu
        // instead of navigating, and the call returns whatever the menu type is.
        val startPage = BravoApp.currentApp?.details?.menu?.rootPages?.get(0)?.pageId

        if (startPage == diffServer) {
            if (MenuState.isDrawerMenu()) {
                // The drawer view is looked up once and cached on the activity.
                if (activity.drawerLayout == null) {
                    activity.drawerLayout = activity.findViewById(R.id.drawer_menu)
                }

                activity.drawerLayout?.openDrawer(GravityCompat.START)
            } else if (MenuState.menuType() == "menu:modal") {
                // The modal sheet needs a non-null target because it is shown with that id as its
                // fragment tag.
                diffServer?.let {
                    bottomSheetOpened = true

                    val currentMenu = MenuState.menuPage()

                    if (currentMenu != null) {
                        currentMenu.let {
                            val bottomSheetFragment = BottomSheetFragment()

                            AppPages.parseOptions(it.visibilityFlag, false)

                            bottomSheetFragment.page = it

                            bottomSheetRef = WeakReference(bottomSheetFragment)

                            bottomSheetFragment.show(activity.supportFragmentManager, diffServer)
                        }
                    }
                }
            }

            return
        }

        // Ordinary navigation starts from an empty back stack.
        activity.clearBackStack()

        val page = AppPages.findPage(event.tag)

        // For a modal or popup target, the last open dialog fragment is dismissed so it does not
        // stay above the new page.
        if (page != null && isModalOrPopup(page)) {
            val f = activity.supportFragmentManager.fragments.lastOrNull { it is AppCompatDialogFragment }

            if (f is AppCompatDialogFragment) {
                f.dismiss()
            }
        }

        // The NavigationRunnable runs on the main thread 200 ms after the clear and dismiss above.
        val handler = Handler(Looper.getMainLooper())
        val navigationRunnable = NavigationRunnable(4, event, activity)
        
        handler.postDelayed(navigationRunnable, 200)
    }

    /**
     * Opens the page, then highlights the matching menu item. A null page does nothing.
     */
    @JvmStatic
    fun openPageAndSelectMenu(activity: BravoActivity, page: Page?) {
        if (page != null) {
            // For one specific app id, every page opened here is marked as home.
            if (BravoApp.currentApp?.appId == "APP_ID_PLACEHOLDER_1") {
                page.markedAsHome = true
            }

            val hasValidUrl = hasValidUrl(page)
            
            // The top bar is hidden only when the page has a valid url, either always refreshes,
            // has no requirements or bypasses the gate, and has a loading screen.
            if (
                hasValidUrl && (
                    isAlwaysRefresh(page) ||
                    page.requirements == null ||
                    page.bypassGate == true
                )
            ) {
                val loadingPage = findLoadingScreen(page)

                if (loadingPage != null) {
                    activity.setTopBarVisible(false)
                }
            }

            openPage(activity, page)

            var pageId = page.pageId

            // URL page ids are converted to plain page ids before menu items are matched.
            if (pageId.startsWith("http", false)) {
                pageId = NetworkUtils.urlToPageId(pageId)
            }

            val menuGroup = AppPages.menu()

            // An item matches on its own pageId or when its link target has a child with that
            // pageId. The first match wins.
            var item = menuGroup?.components?.find { menuItem ->
                if (menuItem.pageId == pageId) {
                    return@find true
                }

                val link = menuItem.link
                val target = link?.target

                if (target != null) {
                    return@find target.children?.any { it.pageId == pageId } == true
                }

                false
            }

            // With no matching item, the animation and menu selection stay unchanged.
            if (item != null) {
                AnimationController.applyAnimation(item)

                MenuState.selectItem(item.name)
            }
        }
    }

    @JvmStatic
    fun openDeepLinkPage(activity: BravoActivity, url: String, appId: String) {
        val fallbackPage = ImageDecoder.getFallbackPage()
        
        // Users who are logged out or have an expired token go to the fallback page if one exists.
        // Without a fallback page, the link proceeds as usual.
        if (fallbackPage != null && (!isUserLoggedIn() || isTokenExpired())) {
            return activity.navigateToPage(fallbackPage)
        }

        // The app id is passed as pageId and the link as url, so handleNavigationEvent matches on
        // the url.
        val event = NavigationEvent(pageId = appId, url = url, fromDeepLink = true)

        handleNavigationEvent(activity, event)
    }
    
    @JvmStatic
    fun showChildFragment(fragment: AppCompatDialogFragment, event: ChildFragmentEvent) {
        // FragmentFactory chooses the container and fragment. requireContext throws if the dialog
        // is not attached.
        val info = FragmentFactory.createFragmentInfo(event.key, fragment.requireContext(), event.args)
        val transaction = fragment.childFragmentManager.beginTransaction()
        
        // The replace is committed asynchronously inside the dialog's own child fragment manager.
        transaction.replace(info.containerId, info.fragment).commit()
    }
    
    /**
     * Clears only the counter and stack. All other flags keep their values.
     */
    @JvmStatic
    fun reset() {
        navigationCount = 0
        navigationStack.clear()
    }
    
    /**
     * Precedence: a stored push page (when this is not a nested call), then the intro, the dev
     * login, the fallback page, the post-login page and the home page. The nested call made with
     * fromNotification = true skips the push branch, so recursion stops after one level.
     */
    fun getStartPageAndCheckScopes(
        intent: Intent,
        fromNotification: Boolean
    ): Page? {
        var startPage: Page? = null
        var paywallPage: Page? = null
        var isRegister = false
        var showIntro = true
        var postLoginPage: Page? = null
        
        // The intro page is the default start page until a branch replaces it.
        startPage = AppPages.introPage()
        
        if (!ResultUtils.isAuthenticated()) {
            // The fallback page and the post-login candidate are only looked up when the user is
            // not authenticated.
            paywallPage = ImageDecoder.getFallbackPage()
        }
        
        val pages = BravoApp.currentApp?.details?.menu?.pages
        
        if (!ResultUtils.isAuthenticated()) {
            // The candidate is the first page carrying any of these tag prefixes.
            postLoginPage = pages?.find { page ->
                page.hasTagPrefix("post-login:once") ||
                page.hasTagPrefix("post-login:always") ||
                page.hasTagPrefix("post-register") ||
                page.hasTagPrefix("post-login")
            }
        }
        
        val extras = intent.extras
        if (extras != null) {
            // Without extras, the intro is allowed and isRegister stays false.
            showIntro = extras.getBoolean("showIntro", true)
            isRegister = extras.getBoolean("isRegister", false)
        }
        
        val fromPushNotification = PrefsHolder.getString("start_page_from_push_notification")
        
        // The stored push page is removed before use, so it applies to one launch only.
        if (fromPushNotification != null && NetworkUtils.isValidJson(fromPushNotification) && !fromNotification) {
            PrefsHolder.remove("start_page_from_push_notification")
            
            startPage = ImageDecoder.getFallbackPage()
            
            if (
                startPage != null &&
                (
                    !isUserLoggedIn() ||
                    isTokenExpired()
                )
            ) {
                // Even with a push page waiting, a logged-out or expired user gets the fallback
                // page.
                return startPage
            }

            // Gson parses the stored JSON. If no page matches the payload's pageId, the nested
            // call chooses the page through the non-push branch.
            val pushPayload = Gson().fromJson(fromPushNotification, PushPayload::class.java)

            var pageId: String? = pushPayload?.pageInfo?.pageId

            startPage = AppPages.findPage(pageId)
            
            if (startPage == null) {
                startPage = getStartPageAndCheckScopes(intent, true)
            }
        } else {
            // The intro flag is stored per app id.
            val alreadyDisplayedIntro = PrefsHolder.hasFlag("intro_already_displayed_" + BravoApp.currentApp?.appId)
            
            // The intro needs isIntroAlreadyDisplayed to be exactly false, an intro page and
            // showIntro. Example: with showIntroMode "always" it shows even when the flag is
            // already set. With any other mode it shows only while the flag is unset, and the flag
            // is stored before returning.
            if (
                BravoApp.isIntroAlreadyDisplayed == false &&
                startPage != null &&
                showIntro &&
                (startPage.showIntroMode == "always" || !alreadyDisplayedIntro)
            ) {
                introShown = true
                
                PrefsHolder.setFlag("intro_already_displayed_" + BravoApp.currentApp?.appId)
                
                return startPage
            }
            
            // An authenticated dev build without the logged-in flag starts on the page tagged
            // dev:login. The result is null if no such page exists.
            if (
                ResultUtils.isDevBuild() &&
                ResultUtils.isAuthenticated() &&
                !PrefsHolder.hasFlag(appKey("bravo_vision_user_logged_in"))
            ) {
                startPage = pages?.find {
                    it.hasTagPrefix("dev:login")
                }
            } else {
                // A logged-out user with a fallback page always starts there.
                if (
                    paywallPage != null &&
                    !isUserLoggedIn()
                ) {
                    startPage = paywallPage
                    
                    loginPageUsed = true
                } else {
                    val alreadyDisplayed = PrefsHolder.hasFlag("post_login_already_displayed_" + BravoApp.currentApp?.appId)
                    
                    var shouldShowPostLogin = false
                    val postLoginUrl = paywallPage?.extras?.details?.info?.webUrl
                    
                    // Post-login is considered only for a logged-in user whose fallback page has
                    // no valid web url, and only when features are enabled or preview is
                    // restricted.
                    if (
                        (
                            postLoginUrl == null ||
                            !Patterns.WEB_URL.matcher(postLoginUrl).matches()
                        ) &&
                        isUserLoggedIn()
                    ) {
                        val features = BravoApp.currentApp?.details?.features
                        
                        val featuresEnabled = features?.enabled == true
                        
                        if (featuresEnabled || ImageDecoder.isPreviewRestricted()) {
                            // For one specific app id, the decision rests only on whether a stored
                            // key string is null or empty.
                            if (AppPages.appId() == "APP_ID_PLACEHOLDER_2") {
                                shouldShowPostLogin = PrefsHolder.getString("salto_digital_key").isNullOrEmpty()
                            } else if (postLoginPage != null) {
                                val postLoginMode = postLoginPage.postLoginMode
                                
                                // postLoginMode may hold a string or a boolean. "always" or true
                                // shows the page on every start.
                                if (postLoginMode is String && postLoginMode == "always") {
                                    shouldShowPostLogin = true
                                } else if (postLoginMode is Boolean && postLoginMode) {
                                    shouldShowPostLogin = true
                                }
                            }

                            // Example: mode "once", isRegister true and flag unset shows the page
                            // and sets the flag below. On the next start the flag is set, so
                            // findHomePage runs instead.
                            if (
                                !shouldShowPostLogin &&
                                postLoginPage?.postLoginMode == "once" &&
                                !alreadyDisplayed &&
                                isRegister
                            ) {
                                shouldShowPostLogin = true
                            }
                        }
                    }
                    
                    if (shouldShowPostLogin) {
                        postLoginShown = true
                        
                        PrefsHolder.setFlag("post_login_already_displayed_" + BravoApp.currentApp?.appId)
                        
                        startPage = postLoginPage
                    } else {
                        startPage = findHomePage(false)
                    }
                }
            }
        }
        
        return startPage
    }
    
    /**
     * Takes the first enabled non-login page, which on tablets must also be tagged tablet, or else
     * AppPages.homePage(). The device check then runs before the scope check, and the result may
     * be null.
     */
    @JvmStatic
    fun findHomePage(isTablet: Boolean): Page? {
        var homePage: Page? = null
        
        if (isTablet) {
            homePage = BravoApp.currentApp?.details?.menu?.pages?.find {
                it.enabled == true &&
                isLoginScreen(it) == false &&
                it.tags?.contains("tablet") == true
            } ?: AppPages.homePage()
        } else {
            homePage = BravoApp.currentApp?.details?.menu?.pages?.find {
                it.enabled == true && isLoginScreen(it) == false
            } ?: AppPages.homePage()
        }
        
        // A home page not allowed on this device is swapped for the paywall page. If there is
        // none, a message is shown and the fallback page is returned.
        if (homePage != null && !DeviceInfo.isAllowedOnDevice(homePage.scopeConfig)) {
            var paywallPage = AppPages.paywallPage()
            
            if (paywallPage == null) {
                AppServices.showMessage(R.string.paywall_denied_access)
                paywallPage = ImageDecoder.getFallbackPage()
            }
            
            return paywallPage
        }
        
        if (lacksRequiredScope(homePage)) {
            val pageId = homePage?.scope
            
            // The replacement is tried in order: the page for the home page's scope, then a page
            // tagged scopes-error, then the fallback page with a denial message.
            var scopePage = AppPages.scopePage(pageId)
            
            if (scopePage == null) {
                scopePage = AppPages.findTaggedPage("scopes-error")
                
                if (scopePage == null) {
                    AppServices.showMessage(R.string.role_denied_access)
                    
                    scopePage = ImageDecoder.getFallbackPage()
                }
            }
            
            return scopePage
        }
        
        return homePage
    }

    /**
     * Returns false when there is no page, config or scope list, and true when device scopes are
     * unknown. Otherwise it is true when no device scope is required. Example: required [a, b]
     * with device [c] gives true, and device [b, c] gives false. An empty required list always
     * gives true.
     */
    @JvmStatic
    fun lacksRequiredScope(page: Page?): Boolean {
        if (page == null) return false

        if (page.scopeConfig == null) return false

        val requiredScopes = page.scopeConfig?.scopes ?: return false

        val deviceScopes = BravoApp.deviceScopes ?: return true

        return deviceScopes.none { it in requiredScopes }
    }

    @JvmStatic
    fun openPage(activity: BravoActivity, pageToLoad: Page) {
        val hasChatMessages = pageToLoad.animationInfo?.chatMessages != null
        val pageType = pageToLoad.pageType

        // With chat enabled, message pages that carry messages or conversations, and conversation
        // pages, reset the chat and open the chat screen. Every other page is navigated to
        // normally.
        if (DeviceInfo.isChatEnabled() && pageType == "page:chat:messages" && hasChatMessages) {
            BravoActivity.resetChat(activity)
            ChatNavigation.openChat(activity)
        } else if (DeviceInfo.isChatEnabled() && pageType == "page:chat:conversations") {
            BravoActivity.resetChat(activity)
            ChatNavigation.openChat(activity)
        } else if (DeviceInfo.isChatEnabled() && pageType == "page:chat:messages" && pageToLoad.animationInfo?.chatConversations != null) {
            BravoActivity.resetChat(activity)
            ChatNavigation.openChat(activity)
        } else {
            activity.navigateToPage(pageToLoad)
        }
    }

    /**
     * Marks the page as having requested location and refreshes the menu with the current auth
     * state. It then sends the update in the activity's lifecycleScope, which cancels it when the
     * activity is destroyed.
     */
    @JvmStatic
    fun sendLocationUpdate(activity: BravoActivity, page: Page, location: Location) {
        page.let {
            it.locationRequested = true

            val isAuth = ResultUtils.isAuthenticated()

            activity.refreshMenu(isAuth, true)

            // The purpose is read before the coroutine starts, so the update uses the value set at
            // this moment.
            val purpose = it.locationPurpose

            activity.lifecycleScope.launch {
                locationUpdate(activity, it, location, purpose)
            }
        }
    }
}
