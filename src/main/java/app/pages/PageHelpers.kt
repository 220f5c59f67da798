/*
 * Holds stateless page helpers: predicates that classify a Page by its type string, refresh field
 * and tags; preference reads and writes under keys built by appKey (package name plus key) or
 * versionedAppKey (package name, app id and key); and standalone utilities for HTTP date parsing,
 * dependency checking, number formatting and logging. The page predicates read Page fields and
 * global flags on DeepLinkRouter. isPostLoginGate also writes DeepLinkRouter.introShown, so
 * calling it has a side effect. saveScopedPref, readScopedPref and clearSessionPrefs work on the
 * same entries only because all three build keys through versionedAppKey. fetchServerSecrets makes
 * two blocking HTTP calls one after the other, and the second depends on the time returned by the
 * first.
 */
package app.pages

import android.content.Context
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.util.Log
import app.api.ApiResponse
import app.api.BravoIdentity
import app.api.ConfigEndpoint
import app.api.ServerTime
import app.bravo.utils.BravoUtils
import app.bravo.utils.ResultUtils
import app.callbacks.ExternalUserIdHandler
import app.deeplink.ComponentRegistry
import app.deeplink.DeepLinkRouter
import app.deeplink.PreferenceStore
import app.di.Component
import app.di.CycleException
import app.di.Node
import app.di.ProvidedKey
import app.events.Event
import app.input.InputComponent
import app.maps.HexUtils
import app.model.Page
import app.net.NetworkUtils
import app.previewer.utils.ImageDecoder
import app.previewer.utils.PreviewerUtils
import app.render.ComponentRenderer
import app.session.BravoFragment
import app.session.PageFragment
import app.session.SwipeFragment
import com.tormenix.previewer.BravoApp
import com.google.api.client.auth.oauth2.Credential
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.onesignal.o1_2
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.GregorianCalendar
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import okhttp3.internal.UTC
import okio.Buffer
import timber.log.Timber

var sharedKeys: Array<String>? = null

/**
 * Returns true when any tag starts with "refresh:always", ignoring case, so a tag such as
 * "Refresh:Always-x" matches. It also returns true when the refresh field equals exactly "always",
 * and that comparison is case-sensitive. A null page gives false.
 */
fun isAlwaysRefresh(screen: Page?): Boolean {
    if (screen != null && screen.hasTagPrefix("refresh:always")) {
        return true
    }

    return if (screen != null) {
        val refresh = screen.refresh
        refresh != null && refresh == "always"
    } else {
        false
    }
}

/**
 * Adds only a non-null check on components, so a page with an empty component list still
 * qualifies.
 */
fun isAlwaysRefreshable(screen: Page?): Boolean {
    return isAlwaysRefresh(screen) && screen?.components != null
}

fun hasIntervalRefresh(screen: Page?): Boolean {
    // The refresh field holds the plain "interval", while tags need the "refresh:interval" prefix.
    val matches = screen?.refresh == "interval" ||
            (screen != null && screen.hasTagPrefix("refresh:interval"))
    // The refresh field comparison is case-sensitive and the tag check is not. A page matching
    // either form still needs a non-null components list.
    return matches && screen?.components != null
}

/**
 * The ids are compared with ==, so if introPage() returns null and the screen's id is also null,
 * this returns true.
 */
fun isCurrentScreen(screen: Page): Boolean {
    return screen.id == AppPages.introPage()?.id
}

fun isLoginScreen(screen: Page): Boolean {
    return screen.type == "page:login"
}

/**
 * Has a side effect: it sets DeepLinkRouter.introShown whenever the page is the intro page.
 * Because && binds tighter than ||, a true DeepLinkRouter.loginPageUsed makes the result true even
 * for a null page. postLogin is accepted either as Boolean true or as the String "true".
 */
fun isPostLoginGate(screen: Page?): Boolean {
    if (screen != null) {
        if (isCurrentScreen(screen)) {
            DeepLinkRouter.introShown = true
        }
    }
    return screen != null && (isCurrentScreen(screen) || isLoginScreen(screen))
            || DeepLinkRouter.loginPageUsed || screen != null && (screen.postLogin == true || screen.postLogin == "true")
            || screen?.hasTagPrefix("post-login") == true
}

/**
 * Returns a three-state value: null when the type is missing. Callers compare it with == true, so
 * a missing type counts as not a popup.
 */
fun isPopupScreen(screen: Page): Boolean? {
    return if (screen.type != null) {
        screen.type == "page:popup"
    } else {
        null
    }
}

fun isModalScreen(screen: Page): Boolean? {
    return if (screen.type != null) {
        screen.type == "page:modal"
    } else {
        null
    }
}

/**
 * The == true comparisons turn a null type into false for both checks.
 */
fun isModalOrPopup(screen: Page): Boolean {
    return isModalScreen(screen) == true || isPopupScreen(screen) == true
}

/**
 * The prefix test ignores case, so "MENU:side" counts. A null type gives null rather than false.
 */
fun isMenuScreen(screen: Page): Boolean? {
    val type = screen.type
    return if (type != null) {
        type.startsWith("menu:", true)
    } else {
        null
    }
}

/**
 * Gives false for a null page or a null url. Otherwise the result is whatever
 * NetworkUtils.isValidUrl returns.
 */
fun hasValidUrl(screen: Page?): Boolean {
    if (screen != null) {
        val url = screen.url
        if (url != null) {
            return NetworkUtils.isValidUrl(url)
        }
        return false
    }
    return false
}

/**
 * The menu shows unless some tag starts with "nomenu". showMenu == true overrides that tag, so
 * tags ["nomenu"] with showMenu true still gives true. A null page gives false.
 */
fun isMenuVisible(screen: Page?): Boolean {
    return screen != null && !screen.hasTagPrefix("nomenu") || screen != null && screen.showMenu == true
}

/**
 * Unscoped key. versionedAppKey also mixes in AppPages.appId(), so the two never collide.
 */
fun appKey(key: String): String {
    // The package name and the key are joined with no separator. For example, package "a.b" with
    // key "auth_token" becomes "a.bauth_token".
    return PreviewerUtils.getAppContext().packageName + key
}

/**
 * Joins the package name, AppPages.appId() and the key with no separators. Entries written under
 * one app id are not found after the id changes.
 */
fun versionedAppKey(key: String): String {
    return PreviewerUtils.getAppContext().packageName + AppPages.appId() + key
}

/**
 * Matches when any tag starts with the given text, ignoring case. A page with null tags gives
 * false.
 */
fun Page.hasTagPrefix(tag: String): Boolean {
    val tags = this.tags
    if (tags != null) {
        for (elem in tags) {
            if (elem.startsWith(tag, true)) {
                return true
            }
        }
        return false
    }
    return false
}

/**
 * Needs a whole-tag match ignoring case, unlike hasTagPrefix. A null tag argument never matches,
 * because String.equals with a null argument is false.
 */
fun Page.hasTag(tag: String?): Boolean {
    val tags = this.tags
    if (tags != null) {
        for (elem in tags) {
            if (elem.equals(tag, true)) {
                return true
            }
        }
        return false
    }
    return false
}

/**
 * True only for a "page:popup" page whose image options parse and report visible == true. A page
 * whose image does not parse gives false.
 */
fun isDismissablePopup(screen: Page): Boolean {
    return isPopupScreen(screen) == true && AppPages.parseOptions(screen.image, false)?.visible == true
}

/**
 * Compares case-sensitively against uppercase names, so "get" in lowercase counts as unsafe, as
 * does any other method.
 */
fun isUnsafeMethod(method: String): Boolean {
    return (method != "GET" && method != "HEAD")
}

/**
 * Writes under the unscoped appKey. Only String, Boolean and Long are stored. Any other value is
 * dropped without error, so saveAppPref(5, "x") stores nothing because 5 is an Int.
 */
fun saveAppPref(value: Any?, key: String) {
    when (value) {
        is String -> {
            PreferenceStore.putString(appKey(key), value)
        }

        is Boolean -> {
            PreferenceStore.putBoolean(appKey(key), value)
        }

        is Long -> {
            PreferenceStore.putLong(appKey(key), value)
        }
    }
}

/**
 * Each field is written only when it is non-null, so a missing field leaves the earlier stored
 * value in place. The expiration is stored as a decimal String, not a Long, so it reads back
 * through readScopedPref.
 */
fun saveCredential(credential: Credential?) {
    if (credential != null) {
        if (credential.accessToken != null) {
            saveScopedPref(credential.accessToken, "app_oauth_token")
        }

        if (credential.refreshToken != null) {
            saveScopedPref(credential.refreshToken, "refreshToken")
        }

        if (credential.getExpirationTimeMilliseconds() != null) {
            saveScopedPref(credential.getExpirationTimeMilliseconds().toString(), "expirationTimeMilliseconds")
        }
    }
}

/**
 * Follows the same type rule as saveAppPref: values other than String, Boolean or Long are
 * ignored. The difference is that the key goes through versionedAppKey.
 */
fun saveScopedPref(value: Any, key: String) {
    when (value) {
        is String -> {
            PreferenceStore.putString(versionedAppKey(key), value)
        }

        is Boolean -> {
            PreferenceStore.putBoolean(versionedAppKey(key), value)
        }

        is Long -> {
            PreferenceStore.putLong(versionedAppKey(key), value)
        }
    }
}

/**
 * Reads String entries from the versioned key space, matching String values written by
 * saveScopedPref or saveCredential.
 */
fun readScopedPref(key: String): String? {
    return PreferenceStore.getString(versionedAppKey(key))
}

/**
 * Only String input passes, and it is returned unchanged. Numbers and every other type give null
 * rather than converted text.
 */
fun asStringOrNull(value: Any?): String? {
    return if (value is String) toStringValue(value) else null
}

/**
 * Reads from the versioned key space. clearSessionPrefs removes this entry.
 */
fun isUserLoggedIn(): Boolean {
    return PreferenceStore.getBoolean(versionedAppKey("app_user_logged_in"))
}

/**
 * Uses the unscoped appKey, so clearSessionPrefs, which removes only versioned keys, leaves this
 * token in place.
 */
fun readAuthToken(): String? {
    return PreferenceStore.getString(appKey("auth_token"))
}

/**
 * Returns false whenever ResultUtils reports offline, whatever is stored. Otherwise the stored
 * OAuth value must pass NetworkUtils.isValidUrl to count as present.
 */
fun hasOAuthToken(): Boolean {
    return !ResultUtils.isOffline() && NetworkUtils.isValidUrl(readScopedPref("app_oauth_token"))
}

/**
 * Does nothing for a null identity. The id goes through toStringValue, so a numeric id of 42.0 is
 * passed as "42", and a null email is passed as an empty string.
 */
fun syncIdentity(identity: BravoIdentity?) {
    if (identity != null) {
        o1_2.X(toStringValue(identity.id), ExternalUserIdHandler(29))
        o1_2.W(identity.email ?: "")
    }
}

/**
 * For an unlocked page with a valid url, this returns true when the page always refreshes, has
 * null components, is required, or has an input with a valid url while restoreHandled is false. A
 * locked page or one without a valid url gives false.
 */
fun shouldSkipScreen(screen: Page): Boolean {
    if (!screen.locked && hasValidUrl(screen)) {
        if (!isAlwaysRefresh(screen) && screen.components != null) {
            val inputsFor = ComponentRegistry.getInputsFor(screen.id)

            var inputComponent: InputComponent? = null
            if (inputsFor != null) {
                for (elem in inputsFor) {
                    // toStringValue turns a null item url into an empty string before validation.
                    // The first input whose url is valid is kept.
                    if (NetworkUtils.isValidUrl(toStringValue(elem.item.url))) {
                        inputComponent = elem
                        break
                    }
                }
            }

            if ((inputComponent == null || DeepLinkRouter.restoreHandled) && !screen.required) {
                return false
            }
        }
        return true
    }

    return false
}

/**
 * Checks expiry only when ImageDecoder is ready, the app is online and the stored access_token
 * passes isValidUrl; otherwise it returns false. The stored expiration is compared in seconds. A
 * missing expiration defaults to 0, which counts as expired; for example, 1700000000 against a
 * current 1700000500 s gives true.
 */
fun isTokenExpired(): Boolean {
    return if ((ImageDecoder.isReady() && !ResultUtils.isOffline()) && NetworkUtils.isValidUrl(readScopedPref("access_token"))) {
        PreferenceStore.prefs.getLong(versionedAppKey("access_token_expiration"), 0L) < System.currentTimeMillis() / 1000
    } else {
        false
    }
}

/**
 * Unlike isTokenExpired, this compares in milliseconds and reads an unscoped key. A stored 0, or a
 * missing entry, means not expired.
 */
fun isRefreshTokenExpired(): Boolean {
    val expiration = PreferenceStore.prefs.getLong(appKey("bravo_vision_refresh_token_expiration"), 0L)
    return expiration != 0L && expiration < System.currentTimeMillis()
}

/**
 * Keeps the list order and copies only the type and timestamp of each event. An empty list gives
 * an empty list.
 */
fun toEventBundles(list: ArrayList<Event>): ArrayList<BaseBundle> {
    val bundles = arrayListOf<BaseBundle>()

    for (event in list) {
        val bundle = Bundle()
        bundle.putInt("event_type", event.type)
        bundle.putLong("event_timestamp", event.timestamp)
        bundles.add(bundle)
    }

    return bundles
}

/**
 * The message may itself be null, and the resulting NullPointerException then carries no message.
 */
fun requireNotNullArg(value: Any?, message: String?) {
    if (value == null) {
        throw NullPointerException(message)
    }
}

/**
 * Walks the first length characters token by token. Each token is tried against four patterns in a
 * fixed order, and each field is filled only by its first match, so later duplicates are ignored.
 * The first pattern supplies hour, minute and second from groups 1 to 3.
 */
fun parseHttpDate(length: Int, str: String): Long {
    var index = skipDateDelimiters(0, length, str, false)
    val timePattern = V5.l_2.m
    val matcher = timePattern.matcher(str)

    var hour = -1
    var min = -1
    var sec = -1
    var day = -1
    var month = -1
    var year = -1

    while (index < length) {
        // With invert false this returns the start of the next token, and with invert true it returns the
        // end of the current one.
        val endColon = skipDateDelimiters(index + 1, length, str, true)
        // Limits matching to the current token, which runs from index up to the delimiter index
        // found just above.
        matcher.region(index, endColon)

        if (hour == -1 && matcher.usePattern(V5.l_2.m).matches()) {
            hour = Integer.parseInt(matcher.group(1))
            min = Integer.parseInt(matcher.group(2))
            sec = Integer.parseInt(matcher.group(3))
        } else if (day == -1 && matcher.usePattern(V5.l_2.l).matches()) {
            day = Integer.parseInt(matcher.group(1))
        } else if (month == -1 && matcher.usePattern(V5.l_2.k).matches()) {
            // The month is the position of the matched text, lowercased, within that pattern's own
            // source string, divided by 4. The result therefore depends on how that pattern's text
            // is laid out.
            month = V5.l_2.k.pattern().indexOf(matcher.group(1).lowercase(Locale.US)) / 4
        } else if (year == -1 && matcher.usePattern(V5.l_2.j).matches()) {
            year = Integer.parseInt(matcher.group(1))
        }

        index = skipDateDelimiters(endColon + 1, length, str, false)
    }

    // Two-digit years are widened: 70 to 99 map to the 1900s and 0 to 69 map to the 2000s. For
    // example, 94 becomes 1994 and 25 becomes 2025. A missing year stays -1.
    var fixedYear = year
    if (70 <= fixedYear && fixedYear < 100) {
        fixedYear += 1900
    }
    if (0 <= fixedYear && fixedYear < 70) {
        fixedYear += 2000
    }

    // Each require throws IllegalArgumentException, so a missing or out-of-range field raises an
    // exception rather than returning a sentinel. The day is checked only against 1 to 31 here.
    require(fixedYear >= 1601)
    require(month != -1)
    require(1 <= day && day < 32)
    require(hour in 0..23)
    require(min in 0..59)
    require(sec in 0..59)

    // The calendar uses UTC with leniency off, so getTimeInMillis throws for an impossible date
    // such as day 31 in a 30-day month. Fields 1, 2, 5, 11, 12, 13 and 14 are Calendar YEAR,
    // MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
    val calendar = GregorianCalendar(UTC)
    calendar.setLenient(false)
    calendar.set(1, fixedYear)
    // Calendar months are zero-based, hence month - 1.
    calendar.set(2, month - 1)
    calendar.set(5, day)
    calendar.set(11, hour)
    calendar.set(12, min)
    calendar.set(13, sec)
    calendar.set(14, 0)

    return calendar.getTimeInMillis()
}

/**
 * Only the exact type "page:swipe" gets a SwipeFragment. Every other type, including null, gets a
 * BravoFragment. addToStack is forced to false, while stacked and order are passed through and may
 * be null.
 */
fun createScreenModel(screen: Page, stacked: Boolean? = false, order: Int? = 0): PageFragment {
    var pageFragment: PageFragment
    if (screen.type == "page:swipe") {
        pageFragment = SwipeFragment()
    } else {
        pageFragment = BravoFragment()
    }

    pageFragment.screen = screen
    pageFragment.addToStack = false
    pageFragment.stacked = stacked
    pageFragment.order = order

    return pageFragment
}

/**
 * First tries the page named by the menu link's target id. If that gives null, it returns the
 * first menu screen in the app config that has the tag "state:loading" or a state of "loading",
 * ignoring case. It returns null when neither exists or the config has no menu.
 */
fun findLoadingScreen(screen: Page): Page? {
    val targetId: String? = screen.menuLink?.item?.targetId
    var loadingScreen = AppPages.findPage(targetId)

    if (loadingScreen == null) {
        val screens = BravoApp.appConfig?.details?.menu?.screens
        val loadingScreensIterator = if (screens != null) screens.listIterator() else null

        while (loadingScreensIterator != null && loadingScreensIterator.hasNext()) {
            val nextScreen = loadingScreensIterator.next()
            if (nextScreen.hasTag("state:loading") ||
                nextScreen.state?.equals("loading", ignoreCase = true) == true
            ) {
                loadingScreen = nextScreen
                break
            }
        }
    }

    return loadingScreen
}

/**
 * Each component adds ImageDecoder.countItems for its parsed image options. Components whose image
 * has children add ComponentRenderer.measure on top of that count. The footer adds only countItems
 * and is never measured. Null options make the enabled flag false, and a component whose image
 * does not parse adds 0.
 */
fun countPendingItems(screen: Page, context: Context): Int {
    var count = 0

    val components = screen.components
    if (components != null) {
        for (component in components) {
            val parsedImage = AppPages.parseOptions(component.image, false)
            val containsEnabled = component.options
            val containsEnabledOption = if (containsEnabled != null) ResultUtils.containsEnabled(containsEnabled) else false
            var pendingItems = if (parsedImage != null) ImageDecoder.countItems(parsedImage, containsEnabledOption) else 0
            count += pendingItems

            if (parsedImage != null && ImageDecoder.hasChildren(parsedImage)) {
                val itemCount = ImageDecoder.childCount(parsedImage)
                val enabledOption = component.options
                val containsEnabledOption2 = if (enabledOption != null) ResultUtils.containsEnabled(enabledOption) else false
                pendingItems = ImageDecoder.countItems(parsedImage, containsEnabledOption2)
                count += ComponentRenderer.measure(component, context, screen.id, itemCount, pendingItems)
            }
        }
    }

    val footer = screen.footer
    if (footer != null) {
        val parsedFooterImage = AppPages.parseOptions(footer.image, false)
        val footerContainsEnabled = footer.options
        val isEnabled = if (footerContainsEnabled != null) ResultUtils.containsEnabled(footerContainsEnabled) else false
        val pendingFooterItems = if (parsedFooterImage != null) ImageDecoder.countItems(parsedFooterImage, isEnabled) else 0
        count += pendingFooterItems
    }

    return count
}

/**
 * Swallows only IOException. Any other exception thrown by close still reaches the caller.
 */
fun closeQuietly(closeable: Closeable?) {
    if (closeable != null) {
        try {
            closeable.close()
        } catch (e: IOException) {
        }
    }
}

/**
 * Token characters are digits, ASCII letters, ':', characters at or above 0x7f, and control
 * characters other than tab. With invert false it returns the index of the first token character;
 * with invert true it returns the index of the first delimiter. It returns end if none is found.
 * For example, in "Sun, 06" from 1 with invert true, it returns 3, the comma.
 */
fun skipDateDelimiters(start: Int, end: Int, str: String, invert: Boolean): Int {
    var i = start
    while (i < end) {
        val ch = str[i++]
        if ((
            ch < ' ' && ch != '\t' ||
            ch >= '\u007f' ||
            ('0' <= ch && ch <= '9') ||
            ('a' <= ch && ch <= 'z') ||
            ('A' <= ch && ch <= 'Z') ||
            ch == ':'
        ) == !invert) {
            return i - 1
        }
    }
    return end
}

// Turns whole-number doubles into integral values
fun normalizeNumber(value: Any?): Any? {
    // Whole-number Doubles become Long, so 3.0 gives 3L while 3.5 is returned unchanged. NaN and
    // infinity give NaN under % 1.0, so they stay Double. Floats and all other types pass through
    // as they are.
    if (value is Double && value % 1.0 == 0.0) {
        return value.roundToLong()
    }
    return value
}

/**
 * Copies at most the first 64 bytes into a new buffer, so the receiver is not consumed, and
 * inspects at most 16 code points. A non-whitespace control character gives false. A multi-byte
 * character cut off at the copy limit raises EOFException, which also gives false. An empty buffer
 * gives true.
 */
fun Buffer.isPrintableBuffer(): Boolean {
    return try {
        val prefix = Buffer()
        val byteCount = if (this.size > 64L) 64L else this.size
        this.copyTo(prefix, 0, byteCount)

        var i = 0
        while (i < 16 && !prefix.exhausted()) {
            val codePoint = prefix.readUtf8CodePoint()

            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
            i++
        }
        true
    } catch (e: EOFException) {
        false
    }
}

/**
 * Leaves the list unmodified and only throws when an ordering is impossible. Nodes are keyed by
 * ProvidedKey(type, weak), where a component of kind 0 is strong. A second strong provider of the
 * same type throws IllegalArgumentException, while any number of weak providers may share a key.
 */
fun sortByDependencies(components: ArrayList<Component>) {
    // Number of nodes taken off the queue
    var sortedCount = 0

    // Map each provided key to the nodes that provide it
    val providerMap: HashMap<ProvidedKey, HashSet<Node>> = HashMap<ProvidedKey, HashSet<Node>>(components.size)

    // Create nodes for each component
    for (component in components) {
        val node = Node(component)

        for (provided in component.provides) {
            val strong = component.kind == 0
            val providedKey = ProvidedKey(provided, !strong)

            if (!providerMap.containsKey(providedKey)) {
                providerMap.put(providedKey, HashSet())
            }

            val providers = providerMap.get(providedKey)!!

            // A strong key accepts only its first provider, and a weak key accepts every provider.
            if (providers.isEmpty() || !strong) {
                providers.add(node)
            } else {
                throw IllegalArgumentException("Multiple components provide " + provided + ".")
            }
        }
    }

    // Add dependency edges
    for (providers in providerMap.values) {
        for (provider in providers) {
            for (requirement in provider.component.requirements) {
                // Only requirements of kind 0 create edges. Mode 2 looks up the weak key, and
                // every other mode looks up the strong key.
                if (requirement.kind == 0) {
                    val weak = requirement.mode == 2
                    val dependencies = providerMap.get(ProvidedKey(requirement.type, weak))

                    if (dependencies != null) {
                        for (dependency in dependencies) {
                            // If A requires T and B provides T, B gets A as a prerequisite, so B
                            // leaves the queue only after A has been processed.
                            provider.dependents.add(dependency)
                            dependency.prerequisites.add(provider)
                        }
                    }
                }
            }
        }
    }

    // Initialize a set of all candidates
    val candidates: MutableSet<Node> = HashSet()
    // A component appears here only through something it provides. The set removes duplicates when
    // one node sits under several keys.
    for (candidate in providerMap.values) {
        candidates.addAll(candidate)
    }

    // Initialize queue with nodes that have no prerequisites
    val queue: MutableSet<Node> = HashSet()
    for (candidate in candidates) {
        if (candidate.prerequisites.isEmpty()) {
            queue.add(candidate)
        }
    }

    // Topological sort using Kahn's algorithm
    while (!queue.isEmpty()) {
        // The queue is a HashSet, so processing order is unspecified; only how many nodes are
        // reached matters.
        val candidate = queue.iterator().next()
        queue.remove(candidate)

        // Increment sorted count
        sortedCount++

        // Remove candidate and its edges from remaining nodes
        for (dependent in candidate.dependents) {
            dependent.prerequisites.remove(candidate)
            if (dependent.prerequisites.isEmpty()) {
                queue.add(dependent)
            }
        }
    }

    // Any node that is never reached leaves sortedCount below components.size, which leads to the
    // CycleException branch.
    if (sortedCount != components.size) {
        val cycleNodes = ArrayList<Component>()
        for (candidate in candidates) {
            // Only nodes that still have both prerequisites and dependents are reported. Blocked
            // nodes with no dependents are left out of the message.
            if (!candidate.prerequisites.isEmpty() && !candidate.dependents.isEmpty()) {
                cycleNodes.add(candidate.component)
            }
        }
        throw CycleException("Dependency cycle detected: " + Arrays.toString(cycleNodes.toTypedArray()))
    }
}

// Convert a Double to a readable string format like "10" instead of "10.0" if it's a whole number
fun toStringValue(value: Any?): String {
    // Returns an empty string for null and returns Strings unchanged. Long and other types use
    // toString, and arrays use Arrays.toString, so arrayOf(1, 2) gives "[1, 2]".
    if (value == null) return ""

    if (value is String) return value

    // Integers
    if (value is Int) {
        return value.toString()

    // Floating-point numbers
    } else if (value is Float) {
        // Check if it's a whole number
        return if (value % 1.0f == 0.0f) {
            value.roundToInt().toString()
        } else {
            value.toString()
        }
    } else if (value is Double) {
        // Check if it's a whole number
        return if (value % 1.0 == 0.0) {
            value.roundToLong().toString()
        } else {
            value.toString()
        }
    } else if (value is Array<*>) {
        return Arrays.toString(value)
    }

    // For other types, use the default toString representation
    return value.toString()
}

fun logTag(tag: String): String {
    // Below API 26, Log.isLoggable rejects tags longer than 23 characters, so the tag is cut to
    // 23. "TRuntime." uses 9 of those, so "PageFragmentLoader" becomes "TRuntime.PageFragmentLo".
    if (Build.VERSION.SDK_INT < 26) {
        val tagName = "TRuntime.$tag"
        return if (tagName.length > 23) tagName.substring(0, 23) else tagName
    } else {
        return "TRuntime.$tag"
    }
}

fun logDebug(value: Any?, tag: String, format: String) {
    val logTag = logTag(tag)

    // String.format runs only when debug logging is enabled for the tag, and the format string
    // receives exactly one argument.
    if (Log.isLoggable(logTag, Log.DEBUG)) {
        Log.d(logTag, String.format(format, value))
    }
}

fun logError(e: Exception?, tag: String, message: String) {
    val logTag = logTag(tag)

    // The exception may be null, in which case only the message is logged.
    if (Log.isLoggable(logTag, Log.ERROR)) {
        Log.e(logTag, message, e)
    }
}

/**
 * The first request asks for server time. If it succeeds and its JSON has a timestamp, that value
 * replaces the local clock; otherwise the local clock is kept. This request and its parsing sit
 * outside the try block, so a failure there reaches the caller as an exception.
 */
fun fetchServerSecrets(): ApiResponse {
    val appKey = BravoUtils.getAppKey()
    val urlTimestamp = "https://apps-service.example/devices/time/"
    val request = BravoUtils.buildRequest(6, null, null, urlTimestamp)

    // Use the server's time when it answers
    val timestampResponse = FirebasePerfOkHttpClient.execute(PreviewerUtils.getHttpClient().newCall(request))
    var timestamp = System.currentTimeMillis()
    var timestampResponseString: String? = null

    if (timestampResponse.isSuccessful) {
        timestampResponseString = timestampResponse.body?.string()
    } else {
        timestampResponse.close()
    }

    if (timestampResponseString != null) {
        val json = PreviewerUtils.getJsonParser()
        val serverTime = json.decodeFromString(ServerTime.serializer(), timestampResponseString)
        Timber.d("responseString = %s", timestampResponseString)
        timestamp = serverTime.timestamp?.toLong() ?: timestamp
    }

    val splitKey = AppPages.appId()
    // The HMAC key is "app_" followed by the app id, encoded as UTF-8.
    val keyData = "app_$splitKey".toByteArray(Charsets.UTF_8)
    val algorithm = "HmacSHA256"

    val rawHmac = try {
        val mac = Mac.getInstance(algorithm)
        val signingKey = SecretKeySpec(keyData, algorithm)
        mac.init(signingKey)

        // The message is the count of whole minutes in the timestamp, written as a decimal string;
        // for example, 120000 ms gives "2". The token therefore changes only when that minute
        // count changes.
        val message = (timestamp / 60_000).toString().toByteArray(charset = Charset.forName("UTF8"))
        mac.doFinal(message)
    } catch (e: Exception) {
        throw RuntimeException("Could not run HMAC SHA256", e)
    }

    val url = appKey + "/config?token=" + rawHmac.joinToString("") { b ->
        val hex = b.toInt() and 0xFF
        val s1 = Integer.toHexString(hex)
        if (s1.length == 1) {
            "0$s1"
        } else {
            s1
        }
    }

    try {
        val requestExchange = BravoUtils.buildRequest(6, null, null, url)
        val responseExchange = FirebasePerfOkHttpClient.execute(PreviewerUtils.getHttpClient().newCall(requestExchange))
        val httpStatusCode = responseExchange.code

        // Only status 200 counts as success, and any other status returns that status with the
        // body text as the error.
        if (httpStatusCode == 200) {
            val responseBody = responseExchange.body
            if (responseBody == null) {
                val errorText = HexUtils.readBodyString(responseExchange)
                return ApiResponse(httpStatusCode, null, errorText)
            }

            val responseExchangeString = responseBody.string()
            var endpoint: ConfigEndpoint? = null
            try {
                val json2 = PreviewerUtils.getJsonParser()
                endpoint = json2.decodeFromString(ConfigEndpoint.serializer(), responseExchangeString)
            } catch (e3: Exception) {
                // A body that fails to parse is only logged. The function still returns 200 with a
                // null endpoint, so callers must check the endpoint for null.
                Timber.e("Exception parsing secrets with backend: %s", e3.localizedMessage)
            }

            return ApiResponse(httpStatusCode, endpoint, null)
        } else {
            val errorBody = HexUtils.readBodyString(responseExchange)
            Timber.e(
                "getExchangeResponse FAILED even after the clockSkew retry: %s",
                errorBody,
            )
            return ApiResponse(httpStatusCode, null, errorBody)
        }
    } catch (unknownHostException: UnknownHostException) {
        Timber.e(
            "getExchangeResponse UnknownHostException: %s",
            unknownHostException.localizedMessage,
        )
        val noInternet = PreviewerUtils.getAppContext().getString(R.string.alert_no_internet)
        // A failed host lookup is reported as status 503 with the localized no-internet text. Any
        // other exception becomes 500 with its message.
        return ApiResponse(503, null, noInternet)
    } catch (e2: Exception) {
        Timber.e("getExchangeResponse Exception: %s", e2.localizedMessage)
        return ApiResponse(500, null, e2.localizedMessage)
    }
}

fun clearSessionPrefs() {
    val keysToRemove: Array<String> = arrayOf<String>(
        "app_user_logged_in",
        "app_oauth_token",
        "app_oauth_params",
        "access_token",
        "access_token_expiration",
        "bravo_id_token",
        "entire_bravo_id_token",
        "customLoginRefreshToken",
        "customLoginExpireAt",
        "refreshToken",
        "expirationTimeMilliseconds",
        "bravo_email",
        "user_id",
        "config_endpoint_json"
    )

    for (key in keysToRemove) {
        // Removes only versioned keys. Entries under appKey, such as auth_token and
        // bravo_vision_refresh_token_expiration, survive.
        PreferenceStore.remove(versionedAppKey(key))
    }
}

fun checkRangeEnd(toIndex: Int, size: Int) {
    // toIndex equal to size is allowed, because the end of the range is exclusive.
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

// The names callers reach through PageHelpers.
object PageHelpers {
    @JvmStatic fun saveScopedPref(value: Any, key: String) = app.pages.saveScopedPref(value, key)
    @JvmStatic fun versionedAppKey(key: String) = app.pages.versionedAppKey(key)
    @JvmStatic fun getVersionedAppKey(key: String) = app.pages.versionedAppKey(key)
    @JvmStatic fun storageKey(key: String) = app.pages.versionedAppKey(key)
    /**
     * getStoredString reads the versioned key space, while bearerToken reads the unscoped
     * auth_token entry.
     */
    @JvmStatic fun getStoredString(key: String) = readScopedPref(key)
    @JvmStatic fun hasAppOauthToken() = hasOAuthToken()
    @JvmStatic fun sendIdentity(identity: BravoIdentity?) = syncIdentity(identity)
    @JvmStatic fun bearerToken() = readAuthToken()
    @JvmStatic fun fetchServerSecrets() = app.pages.fetchServerSecrets()
}
