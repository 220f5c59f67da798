/*
 * Gathers extension and helper functions for the previewer's activities and for a few unrelated
 * tasks. The activity helpers share the app-wide `DeepLinkRouter` navigation state, `EventBus`
 * registration and the fragment list of `supportFragmentManager`, which the `find*` helpers scan
 * from newest to oldest. Most alert helpers check that the activity is not finishing before they
 * show a dialog through `AlertDialogs`. Navigation helpers commit fragment transactions with state
 * loss allowed and record each page id on `DeepLinkRouter.navigationStack`. The rest are
 * standalone helpers for localized maps, HTTP config mapping, public suffix parsing, drawable
 * loading and class boxing.
 */
package app.previewer.util

import alerts.AlertRunnable
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.deeplink.DeepLinkRouter
import app.deeplink.DensityHolder
import app.pages.*
import app.pages.AppPages
import app.pages.MenuState
import app.previewer.utils.PreviewerUtils
import app.session.BravoFragment
import app.session.NavigationFragment
import app.session.PageDialogFragment
import app.session.PageFragment
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import com.tormenix.previewer.activities.InitActivity
import com.tormenix.previewer.activities.LongPressActivity
import com.tormenix.previewer.activities.ModalActivity
import com.tormenix.previewer.fragments.BottomSheetFragment
import com.wuman.android.auth.R
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R as AppR
import dialogs.AlertDialogs
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.Encoder
import loaders.LoadingRunnable
import loading.LoadingDialog
import logging.Logger
import model.Page
import network.NetworkUtils
import okio.ByteString.Companion.toByteString
import org.apache.http.Consts
import org.apache.http.HttpHost
import org.apache.http.conn.util.DomainType
import org.apache.http.conn.util.PublicSuffixList
import org.apache.http.conn.util.PublicSuffixMatcher
import org.apache.http.params.HttpParams
import org.greenrobot.eventbus.EventBus
import processes.RunningProcessInfo
import service.ServiceProvider
import ui.CommonUtils
import ui.MessageRunnable
import ui.PageRunnable
import ui.setCutoutMode
import java.io.BufferedReader
import java.io.CharConversionException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.InetAddress
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.ServiceConfigurationError

@Volatile
var cachedSuffixList: PublicSuffixMatcher? = null

// Switched off once AppCompat resources turn out to be unavailable
@Volatile
var useAppCompatResources: Boolean = true

/**
 * Activity convention utils
 */

internal fun AppCompatActivity.setTransparentStatusBar() {
  // Display cutout mode is available from Android P on
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    // Lets the window extend into the display cutout area, so the transparent status bar below
    // covers the full top edge.
    window.attributes.setCutoutMode()
  }

  // Layout-fullscreen with layout-stable makes content draw behind the status bar without the
  // insets changing when bars toggle.
  window.decorView.systemUiVisibility = (
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
  window.statusBarColor = Color.TRANSPARENT
}

internal fun AppCompatActivity.registerEventBus() {
  // EventBus throws if the same subscriber registers twice, so the check makes repeated calls from
  // lifecycle callbacks harmless.
  if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
}

internal fun AppCompatActivity.unregisterEventBus() {
  // Unregistering is guarded the same way, so this can be called even when registration never
  // happened.
  if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
}

internal fun AppCompatActivity.setFullscreen() {
  window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
  )
  // Sticky immersive mode with a hidden navigation bar is applied only when
  // `PreviewerUtils.isFlagSet()` is true; otherwise only the status bar is hidden.
  when {
    PreviewerUtils.isFlagSet() -> window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
  }
}

/**
 * Only a `BravoActivity` has the loading layout; any other activity just logs a warning and
 * nothing changes.
 */
internal fun FragmentActivity.setLoadingVisible(status: Boolean) {
    when(this) {
      is BravoActivity -> {
        when {
          // Showing is posted to the UI thread through `LoadingRunnable`, while hiding acts on
          // `loadingLayout` directly and does nothing when it is null.
          status -> runOnUiThread(LoadingRunnable(this, 1))
          else -> loadingLayout?.let { CommonUtils.hide(it) }
        }
      }
      else -> Logger.warning("Activity is NOT BravoActivity")
    }
}

internal fun BravoActivity.runOnUiThreadWithId(id: Int, message: String?) {
  runOnUiThread(MessageRunnable(id, this, 0, message))
}


fun BravoActivity.hideKeyboard() {
  (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
    // Hiding needs both an active input connection and a focused view, whose window token
    // identifies the window that owns the keyboard.
    if (isAcceptingText) {
      this@hideKeyboard.currentFocus?.let { menu ->
        hideSoftInputFromWindow(menu.windowToken, 0)
      }
    }
  }
}

fun AppCompatActivity.showSimpleErrorAlert(message: String?, errorDetails: String? = null) {
    // The null title makes `showErrorAlert` fall back to the generic error-loading title, and
    // `true` asks the click listener to close the activity.
    this.showErrorAlert(null, message, errorDetails, true)
}


fun AppCompatActivity.showErrorAlert(title: String?, message: String?, errorDetails: String?, closeActivity: Boolean?) {
    // No dialog is shown while the activity is finishing, because attaching one to a finishing
    // activity's window can fail.
    if (!this.isFinishing())
        AlertDialogs.showDialog(this,
                title = title ?: this.getString(AppR.string.error_loading_app),
                message = message
                        ?: this.getString(AppR.string.alert_generic_error),
                positiveButtonResId = AppR.string.alert_ok_button_text,
                negativeButtonResId = AppR.string.alert_copy_to_clipboard,
                onClickListener = ErrorAlertClickListener(closeActivity, this, message, errorDetails)
        )
}

/**
 * Non-`BravoActivity` callers are ignored. With `onUiThread` the alert is posted through
 * `AlertRunnable`; otherwise `showAlert` runs on the current thread with a combined text, e.g.
 * message "Load failed" and error "timeout" give "Load failed: timeout", while a null or empty
 * error leaves only the message.
 */
fun FragmentActivity.showMessageAlert(onUiThread: Boolean = false, message: String?, error: String? = "") {
  if (this is BravoActivity) {
    if (onUiThread) {
      runOnUiThread(AlertRunnable(this, error, message, 1))
      Logger.info("Trying to show an alert on ui thread: Message = %s, Error = %S", message, error)
    } else {
      showAlert(if (error != null && error != "") "$message: $error" else message)
    }
  }
}

fun AppCompatActivity.showAlertWithDetail(stringId: Int, details: String?) {
  when {
      // The detail text goes on a second line under the resource string; a null detail shows the
      // resource string alone.
      details != null -> showAlert("${getString(stringId)}\n$details")
      else -> showAlert(getString(stringId))
  }
}

fun AppCompatActivity.showAlert(text: String?) {
  // The dialog is shown only when the activity is not finishing and its decor view is on screen; a
  // null window counts as not shown, and the text is logged instead.
  if (!isFinishing && window?.decorView?.isShown ?: false) {
    AlertDialogs.showDialog(this,
        message = text ?: "Error occurred: please contact support@company.example",
        positiveButtonResId = AppR.string.alert_ok_button_text,
        negativeButtonResId = null
    )
  } else {
    Logger.info("Trying to show an alert: Activity was finishing, so not showing alert. Error was: %s", text)
  }
}

fun AppCompatActivity.showResourceAlert(stringId: Int) {
  // Passing an empty detail rather than null takes the two-line branch of `showAlertWithDetail`,
  // so the resource text is followed by a newline.
  showAlertWithDetail(stringId, "")
}

/**
 * Runs in a fixed order: completes any pending loader callback, hides the loading layout, then
 * posts the message alert on the UI thread when a message is given.
 */
fun BravoActivity.showLoadingDialog(loadingDialog: LoadingDialog?, message: String? = null, process: Boolean = true) {
  when {
    loadingDialog != null -> processLoaderCompletionCallback(loadingDialog, process)
  }
  loadingLayout?.let { CommonUtils.hide(it) }
  when {
    message != null -> showMessageAlert(true, message)
  }
}

fun BravoActivity.showPageDialog(page: Page) {
  when {
    // Modal pages open as a bottom sheet whose peek height is chosen below; all other pages open
    // as a centered `PageDialogFragment` titled from the page URL options.
    isModalScreen(page) == true -> {
      val sheetDialog = BottomSheetFragment()
      val data = AppPages.parseOptions(page.url, false)
      sheetDialog.page = page
      // Tall pages are fixed at 90 percent of the screen; otherwise the percentage comes from the
      // URL options and may be null.
      val height: Int? = when {
        page.isTall -> 90
        else -> data?.heightPercent
      }
      val contentLayoutHeight = countPendingItems(page, this)
      // The first matching case wins. Content shorter than the screen is used as is, but only when
      // the options set `closeButton` to false. Otherwise a percentage below 100 is scaled, e.g.
      // 90 with a 2000 px screen gives a peek of 1800. Anything else gives 0.
      when {
        contentLayoutHeight < DensityHolder.screenHeight && data?.closeButton == false -> sheetDialog.peekHeight = contentLayoutHeight
        (height != null && height < 100) -> sheetDialog.peekHeight = (height * DensityHolder.screenHeight / 100f).toInt()
        else -> sheetDialog.peekHeight = 0
      }
      // The sheet can be dismissed unless the options explicitly set `closeButton` to false;
      // missing options leave it dismissible.
      sheetDialog.dismissible = data?.closeButton ?: true
      sheetDialog.show(supportFragmentManager, page.id)
    }
    else -> {
      val dialog = PageDialogFragment()
      dialog.page = page
      val data = AppPages.parseOptions(page.url, false)
      dialog.title = data?.title
      dialog.show(supportFragmentManager, page.id)
    }
  }
}

/**
 * Returns the `BravoFragment` added most recently, whatever its page state, or null when there is
 * none.
 */
fun BravoActivity.findLastBravoFragment(): BravoFragment? {
  var lastFragment: BravoFragment? = null
  for (i in supportFragmentManager.fragments.indices.reversed()) {
    when (supportFragmentManager.fragments[i]) {
        is BravoFragment -> {
          lastFragment = supportFragmentManager.fragments[i] as BravoFragment
          break
        }
    }
  }
  return lastFragment
}

/**
 * Counts only these four fragment types as modal, and `findTopModalFragment` relies on this check.
 */
fun Fragment.isModalFragment(): Boolean =
    this is PageFragment || this is BottomSheetFragment || this is NavigationFragment || this is PageDialogFragment

/**
 * Like `findLastBravoFragment`, but skips fragments whose page status or state is "loading", so a
 * page that is still loading is passed over for the one beneath it.
 */
internal fun BravoActivity.findTopBravoFragment(): BravoFragment? {
  var result: BravoFragment? = null
  for (i in supportFragmentManager.fragments.indices.reversed()) {
    when {
      supportFragmentManager.fragments[i] is BravoFragment
          && (supportFragmentManager.fragments[i] as BravoFragment).page?.status != "loading"
          && (supportFragmentManager.fragments[i] as BravoFragment).page?.state != "loading" -> {
        result = supportFragmentManager.fragments[i] as BravoFragment
        break
      }
    }
  }
  return result
}

/**
 * A page with a valid URL is force-reloaded. Otherwise the page is fetched again by its id from
 * `AppPages`, marked as refreshing and re-rendered on the UI thread. Either way the refresh is
 * logged against the resulting page id.
 */
fun BravoActivity.refreshCurrentPage() {
  findTopBravoFragment()?.run {
    when {
      page?.let { hasValidUrl(it) } == true -> reloadPage(force = true)
      else -> {
        refreshing = true
        page = AppPages.findPage(page?.id)
        runOnUiThread(PageRunnable(this, 0))
      }
    }
    MenuState.logRefresh(page?.id)
  }
}

/**
 * Walks the fragments from newest to oldest and returns the first modal one, or null.
 */
internal fun BravoActivity.findTopModalFragment(): Fragment? {
  var result: Fragment? = null
  for (i in supportFragmentManager.fragments.reversed()) {
    when {
      i.isModalFragment() -> {
        result = i
        break
      }
    }
  }
  return result
}

/**
 * Returns the dialog view only when the topmost modal fragment is a `PageDialogFragment`; if a
 * different modal type is on top, the result is null even when a page dialog lies lower in the
 * stack.
 */
fun BravoActivity.findTopDialogView(): ViewGroup? {
  val fragment = findTopModalFragment()
  var group: ViewGroup? = null
  if (fragment != null && fragment is PageDialogFragment) {
    group = fragment.dialogView as ViewGroup
  }
  return group
}

fun FragmentActivity.setContainerBackground() {
  this.findViewById<FrameLayout>(R.id.container)?.background = null
}

/**
 * Convention utils for BravoFragment and PageDialog creation
 */

@SuppressLint("CommitTransaction")
internal fun AppCompatActivity.pushFragment(fragment: PageFragment?) {
  // A null fragment is ignored. The new fragment replaces the container content and is added to
  // the back stack so Back returns to the previous page.
  fragment?.let {
    supportFragmentManager.beginTransaction().replace(R.id.container, it, it.tag).addToBackStack(null).commitAllowingStateLoss()
    // Each push increments the navigation count and records the page id, with an empty string when
    // the page or id is null.
    it.page?.id.let { pageId ->
      DeepLinkRouter.navigationCount++
      DeepLinkRouter.navigationStack.add(pageId ?: "")
    }
  }
}


/**
 * Builds the screen fragment for the page, picks its animations, replaces the container and
 * records the navigation; a null page does nothing.
 */
fun BravoActivity.navigateToPage(page: Page?) {
  page?.let { target ->
    val bravoFragment = createScreenModel(target)
    // `setCustomAnimations` affects only operations added after it, so the animations are set
    // before `replace` is called.
    val fragmentTransition = supportFragmentManager.beginTransaction()
    val kind = target.transition?.type
    val direction = target.transition?.direction
    // The cases are checked in order and the first match wins. A page with a valid URL and no
    // parent always fades. Otherwise a tag prefix or the page transition's type and direction
    // decide. For example, slide/left enters from the right while the old page exits 30 percent to
    // the left, and Back reverses this. A page that matches no case fades.
    when {
      hasValidUrl(target) && target.parent == null -> fragmentTransition.setCustomAnimations(AppR.anim.fade_in, AppR.anim.fade_out, AppR.anim.fade_in, AppR.anim.fade_out)
      target.hasTagPrefix("transition:slide:left") || kind == "slide" && direction == "left" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_right, AppR.anim.exit_30_to_left, AppR.anim.enter_30_from_left, AppR.anim.exit_100_to_right)
      target.hasTagPrefix("transition:slide:up") || kind == "slide" && direction == "up" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_bottom, AppR.anim.exit_30_to_top, AppR.anim.enter_30_from_top, AppR.anim.exit_100_to_bottom)
      target.hasTagPrefix("transition:slide:down") || kind == "slide" && direction == "down" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_top, AppR.anim.exit_30_to_bottom, AppR.anim.enter_30_from_bottom, AppR.anim.exit_100_to_top)
      target.hasTagPrefix("transition:slide:right") || kind == "slide" && direction == "right" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_left, AppR.anim.exit_30_to_right, AppR.anim.enter_30_from_right, AppR.anim.exit_100_to_left)
      target.hasTagPrefix("transition:move:left") || kind == "move" && direction == "left" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_right, AppR.anim.quiet, AppR.anim.quiet, AppR.anim.exit_100_to_right)
      target.hasTagPrefix("transition:move:up") || kind == "move" && direction == "up" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_bottom, AppR.anim.quiet, AppR.anim.quiet, AppR.anim.exit_100_to_bottom)
      target.hasTagPrefix("transition:move:down") || kind == "move" && direction == "down" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_top, AppR.anim.quiet, AppR.anim.quiet, AppR.anim.exit_100_to_top)
      target.hasTagPrefix("transition:move:right") || kind == "move" && direction == "right" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_left, AppR.anim.quiet, AppR.anim.quiet, AppR.anim.exit_100_to_left)
      target.hasTagPrefix("transition:push:left") || kind == "push" && direction == "left" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_right, AppR.anim.exit_100_to_left, AppR.anim.enter_100_from_left, AppR.anim.exit_100_to_right)
      target.hasTagPrefix("transition:push:up") || kind == "push" && direction == "up" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_bottom, AppR.anim.exit_100_to_top, AppR.anim.enter_100_from_top, AppR.anim.exit_100_to_bottom)
      target.hasTagPrefix("transition:push:down") || kind == "push" && direction == "down" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_top, AppR.anim.exit_100_to_bottom, AppR.anim.enter_100_from_bottom, AppR.anim.exit_100_to_top)
      target.hasTagPrefix("transition:push:right") || kind == "push" && direction == "right" -> fragmentTransition.setCustomAnimations(AppR.anim.enter_100_from_left, AppR.anim.exit_100_to_right, AppR.anim.enter_100_from_right, AppR.anim.exit_100_to_left)
      target.hasTagPrefix("transition:dissolve") || kind == "dissolve" -> fragmentTransition.setCustomAnimations(AppR.anim.fade_in, AppR.anim.fade_out, AppR.anim.fade_in, AppR.anim.fade_out)
      target.hasTagPrefix("transition:instant") || kind == "instant" -> fragmentTransition.setCustomAnimations(AppR.anim.quiet, AppR.anim.quiet, AppR.anim.quiet, AppR.anim.quiet)
      else -> fragmentTransition.setCustomAnimations(AppR.anim.fade_in, AppR.anim.fade_out, AppR.anim.fade_in, AppR.anim.fade_out)
    }
    val fragment = fragmentTransition.replace(R.id.container, bravoFragment, target.id)
    // The transaction joins the back stack only when neither `pageLoadPending` nor
    // `postLoginShown` is set, so in those states Back does not return to the replaced page.
    when {
      !DeepLinkRouter.pageLoadPending && !DeepLinkRouter.postLoginShown -> fragment.addToBackStack(null)
    }
    fragment.commitAllowingStateLoss()
    val pageId = bravoFragment.page?.id
    DeepLinkRouter.navigationCount++
    DeepLinkRouter.navigationStack.add(pageId ?: "")
    Logger.info("NavigatedPages: current list: \n%s", " > " + DeepLinkRouter.navigationStack.joinToString("\n\n > "))
  }
}


/**
 * A null URL does nothing. Otherwise `InitActivity` starts with the new app URL and preview flag,
 * and this activity finishes so it is not left beneath.
 */
fun BravoActivity.openNewApp(appUrl: String?, isAppPreviewed: Boolean)  {
  appUrl?.let {
    val newAppIntent = Intent(this, InitActivity::class.java)
    newAppIntent.putExtra("load_new_app_in_vision", true)
    newAppIntent.putExtra("new_app_url", appUrl)
    newAppIntent.putExtra("is_app_previewed", isAppPreviewed)
    startActivity(newAppIntent)
    finish()
  }
}
/**
 * Show Long press activity
 */
fun BravoActivity.openLongPressActivity()  {
  val intent = Intent(this, LongPressActivity::class.java)
  // An instance already in the task is brought to the front instead of stacking another.
  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
  intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
  startActivity(intent)
}

/**
 * Open Modal
 */
fun BravoActivity.openModal(pageId: String?, isMenu: Boolean = true, isPreviewer: Boolean = false, interstitialUrl: String? = null)  {
  val intent = Intent(this, ModalActivity::class.java)
  intent.putExtra("page_id", pageId)
  intent.putExtra("is_previewer", isPreviewer)
  // `is_menu` is added only when true, so a false value leaves the extra absent.
  if (isMenu) intent.putExtra("is_menu", isMenu)
  // An interstitial URL overrides the menu flag to false and is passed as `new_app_url`.
  when {
    interstitialUrl != null -> {
      intent.putExtra("is_menu", false)
      intent.putExtra("is_interstitial", true)
      intent.putExtra("new_app_url", interstitialUrl)
    }
  }
  startActivity(intent)
}

/**
 * The app config is reloaded before `BravoActivity` starts, and the navigation state is reset
 * before this activity finishes, so the new screen begins with a fresh config and an empty
 * navigation history.
 */
fun AppCompatActivity.restartToMain() {
  BravoApp.appConfig = NetworkUtils.loadAppConfig()
  startActivity(Intent(this, BravoActivity::class.java))
  DeepLinkRouter.reset()
  finish()
}

/**
 * Looks up the text for the device language first and, if that is missing, for the app config's
 * language tag or "en", returning null when neither key exists.
 */
fun Map<String, String>.getLocalizedText(): String? {
  val lang = Locale.getDefault().language
  var decodedText = this[lang]
  if (decodedText != null) {
    val lowered = decodedText.lowercase(Locale.ROOT)
    // When the lowercased text encodes to a fixed string, it is replaced by the decoding of
    // another fixed string; the fallback lookup below applies the same replacement.
    if (NetworkUtils.encode(lowered) == "d2hvIGlzIGJlaGluZCBicmF2bw==") {
      decodedText = NetworkUtils.decode("QWxiZXJ0bywgQXVyaWthLCBDaHJpc3RpbmEsIERhcmlvLCBHb256YWxvLCBMZXdpcywgTWFyaywgTWFydGEsIFBhdSwgUGVkcm8sIFRvYnksIFZpY3Rvcg==")
    }
    // If decoding gives null, the lookup continues with the fallback language.
    if (decodedText != null) return decodedText
  }
  val fallback = this[BravoApp.appConfig?.details?.language?.tag ?: "en"]
  return when {
    fallback == null -> null
    NetworkUtils.encode(fallback.lowercase(Locale.ROOT)) == "d2hvIGlzIGJlaGluZCBicmF2bw==" ->
      NetworkUtils.decode("QWxiZXJ0bywgQXVyaWthLCBDaHJpc3RpbmEsIERhcmlvLCBHb256YWxvLCBMZXdpcywgTWFyaywgTWFydGEsIFBhdSwgUGVkcm8sIFRvYnksIFZpY3Rvcg==")
    else -> fallback
  }
}

/**
 * Overwrites the device-language entry only when one exists; otherwise writes under the config
 * language tag or "en", so a map with neither key gains a new entry.
 */
fun MutableMap<String, String>.putLocalizedText(updatedText: String) {
  val lang = Locale.getDefault().language
  val decodedText = this[lang]
  when {
    decodedText != null -> this[lang] = updatedText
    else -> this[BravoApp.appConfig?.details?.language?.tag ?: "en"] = updatedText
  }
}

/**
 * Uses the application context when available, so every caller gets the same private preferences
 * file whatever context it passes.
 */
fun Context.getMessagingPreferences(): SharedPreferences =
    (this.applicationContext ?: this).getSharedPreferences(("com.google.firebase.messaging"), Context.MODE_PRIVATE)

/**
 * Removing a key from a single element leaves either nothing, if the element's key matches, or the
 * element unchanged.
 */
fun minusContextKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
    if (element.key == key) EmptyCoroutineContext else element

fun plusContext(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext = element + context

/**
 * A single element answers a key lookup only for its own key.
 */
fun getContextElement(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? =
    if (element.key != key) null else element

// Pin of the certificate's public key in the form "sha256/<base64>"
fun publicKeyPin(certificate: X509Certificate): String {
  // The encoded form is the certificate's DER-encoded public key, so the pin survives reissued
  // certificates that keep the same key pair.
  val encoded = certificate.publicKey.encoded
  return "sha256/" + encoded.toByteString().sha256().base64()
}

fun throwUnsupportedEndianness(endianness: String) {
  throw CharConversionException("Unsupported UCS-4 endianness ($endianness) detected")
}

/**
 * The three levels must be strictly increasing, e.g. 1, 2, 2 passes the first check but fails the
 * second because mid is not below max.
 */
fun validateZoomLevels(minZoom: Float, midZoom: Float, maxZoom: Float) {
  if (minZoom >= midZoom) {
    throw IllegalArgumentException("Minimum zoom has to be less than Medium zoom. Call setMinimumZoom() with a more appropriate value")
  }
  if (midZoom >= maxZoom) {
    throw IllegalArgumentException("Medium zoom has to be less than Maximum zoom. Call setMaximumZoom() with a more appropriate value")
  }
}

/**
 * The type must be a `ServiceProvider` subclass with a public no-argument constructor; a failed
 * cast or constructor call is wrapped in a `ServiceConfigurationError` that keeps the cause.
 */
fun createProviderInstance(type: Class<*>): Any {
  try {
    return type.asSubclass(ServiceProvider::class.java).getConstructor().newInstance()
  } catch (e: Exception) {
    throw ServiceConfigurationError("Provider " + type.name + " could not be instantiated.", e)
  }
}

fun encodeNullableValue(encoder: Encoder, serializer: KSerializer<Any?>, value: Any?) {
  // When the serializer's descriptor is nullable, the value is handed to encodeSerializableValue unchanged, null included.
  if (serializer.descriptor.isNullable) {
    encoder.encodeSerializableValue(serializer, value)
    return
  }
  // For a non-nullable serializer, null is written as an explicit null marker; other values are
  // encoded by the serializer.
  if (value == null) {
    encoder.encodeNull()
  } else {
    encoder.encodeSerializableValue(serializer, value)
  }
}

// Processes of this app (same uid) that are currently running
fun getAppProcesses(context: Context): List<RunningProcessInfo> {
  // Keeps only running processes with this app's uid, and marks the one whose name equals the
  // app's main process name.
  val uid = context.applicationInfo.uid
  val processName = context.applicationInfo.processName
  val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
  // A missing activity manager or a null process list yields an empty result.
  val processes = manager?.runningAppProcesses ?: emptyList()
  return processes.filterNotNull().filter { it.uid == uid }.map { info ->
    RunningProcessInfo(info.pid, info.importance, info.processName, info.processName == processName)
  }
}

/**
 * Tries AppCompat loading while the shared `useAppCompatResources` flag allows it. If the
 * AppCompat classes are absent, the flag is cleared for all later calls and the framework lookup
 * below is used.
 */
fun loadDrawable(ourContext: Context, targetContext: Context, id: Int, theme: Resources.Theme?): Drawable? {
  try {
    if (useAppCompatResources) {
      return loadAppCompatDrawable(targetContext, id, theme)
    }
  } catch (e: NoClassDefFoundError) {
    useAppCompatResources = false
  } catch (e: IllegalStateException) {
    // An `IllegalStateException` is rethrown when both contexts belong to the same package; for
    // another package's context the drawable is loaded without a theme through `ContextCompat`.
    if (ourContext.packageName == targetContext.packageName) {
      throw e
    }
    return ContextCompat.getDrawable(targetContext, id)
  } catch (e: Resources.NotFoundException) {
    // fall through to the framework lookup below
  }
  // The target context's own theme is used when no theme is given.
  val drawableTheme = theme ?: targetContext.theme
  return ResourcesCompat.getDrawable(targetContext.resources, id, drawableTheme)
}

// Boxed class for primitive types, the class itself otherwise
fun ClassBasedDeclarationContainer.javaObjectClass(): Class<*> {
  // Non-primitive classes are returned as is; primitives map to their boxed wrapper, e.g. `int`
  // gives `java.lang.Integer`.
  val type: Class<*> = jClass
  if (!type.isPrimitive) {
    return type
  }
  return when (type.name) {
    "double" -> java.lang.Double::class.java
    "int" -> java.lang.Integer::class.java
    "byte" -> java.lang.Byte::class.java
    "char" -> java.lang.Character::class.java
    "long" -> java.lang.Long::class.java
    "void" -> java.lang.Void::class.java
    "boolean" -> java.lang.Boolean::class.java
    "float" -> java.lang.Float::class.java
    "short" -> java.lang.Short::class.java
    else -> type
  }
}

// Builds a request config from legacy http params, falling back to the given defaults
fun toRequestConfig(httpParams: HttpParams, defaults: p6.a_2): p6.a_2 {
  // Each legacy parameter is read by its key, and the matching field of `defaults` is used when
  // the key is absent.
  val socketTimeout = httpParams.getIntParameter("http.socket.timeout", defaults.v)
  val staleCheck = httpParams.getBooleanParameter("http.connection.stalecheck", defaults.d)
  val connectTimeout = httpParams.getIntParameter("http.connection.timeout", defaults.u)
  val expectContinue = httpParams.getBooleanParameter("http.protocol.expect-continue", defaults.a)
  val handleAuthentication = httpParams.getBooleanParameter("http.protocol.handle-authentication", defaults.q)
  val circularRedirects = httpParams.getBooleanParameter("http.protocol.allow-circular-redirects", defaults.o)
  val managerTimeout = httpParams.getParameter("http.conn-manager.timeout")
  // The connection manager timeout is stored as a Long, so it is cast and narrowed to Int; the
  // default is narrowed the same way.
  val requestTimeout = (if (managerTimeout != null) (managerTimeout as Long) else defaults.t).toInt()
  val maxRedirects = httpParams.getIntParameter("http.protocol.max-redirects", defaults.p)
  val handleRedirects = httpParams.getBooleanParameter("http.protocol.handle-redirects", defaults.f)
  // The legacy parameter rejects relative redirects while the result allows them, so both the
  // default and the result are negated; e.g. a stored true gives false, and an absent key gives
  // the default unchanged.
  val relativeRedirects = !httpParams.getBooleanParameter("http.protocol.reject-relative-redirect", !defaults.n)
  // Object parameters fall back to the defaults when the key is missing; a value of another type
  // fails the cast.
  val proxy = httpParams.getParameter("http.route.default-proxy") as HttpHost? ?: defaults.b
  val localAddress = httpParams.getParameter("http.route.local-address") as InetAddress? ?: defaults.c
  @Suppress("UNCHECKED_CAST")
  val targetSchemes = httpParams.getParameter("http.auth.target-scheme-pref") as Collection<String>? ?: defaults.r
  @Suppress("UNCHECKED_CAST")
  val proxySchemes = httpParams.getParameter("http.auth.proxy-scheme-pref") as Collection<String>? ?: defaults.s
  val cookiePolicy = httpParams.getParameter("http.protocol.cookie-policy") as String? ?: defaults.e
  return p6.a_2(expectContinue, proxy, localAddress, staleCheck, cookiePolicy, handleRedirects, relativeRedirects,
      circularRedirects, maxRedirects, handleAuthentication, targetSchemes, proxySchemes, requestTimeout,
      connectTimeout, socketTimeout)
}

// Reads the ICANN and private sections of a public suffix list
fun parseSuffixList(stream: InputStream): PublicSuffixMatcher {
  // The list is decoded as UTF-8 and read line by line. Each pass of the outer loop gathers one
  // section between its BEGIN and END comment markers.
  val reader = InputStreamReader(stream, Consts.UTF_8)
  val lists = ArrayList<PublicSuffixList>(2)
  val bufferedReader = BufferedReader(reader)
  while (true) {
    var type: DomainType? = null
    var rules: ArrayList<String>? = null
    var exceptions: ArrayList<String>? = null
    while (true) {
      // End of input returns the sections finished so far; a section whose END marker never
      // arrives is dropped.
      var line = bufferedReader.readLine() ?: return PublicSuffixMatcher(lists)
      if (line.isEmpty()) {
        continue
      }
      if (line.startsWith("//")) {
        // Outside a section, comment lines are checked only for a BEGIN marker, which sets the
        // section type; all other comments are skipped.
        if (type == null) {
          if (line.contains("===BEGIN ICANN DOMAINS===")) {
            type = DomainType.ICANN
            continue
          }
          if (line.contains("===BEGIN PRIVATE DOMAINS===")) {
            type = DomainType.PRIVATE
          }
          continue
        }
        // Inside a section, only an END marker closes it; a section with no plain rules is not
        // added, even if it has exceptions.
        if (!line.contains("===END ICANN DOMAINS===") && !line.contains("===END PRIVATE DOMAINS===")) {
          continue
        }
        if (rules != null) {
          lists.add(PublicSuffixList(type, rules, exceptions))
        }
        break
      }
      // Rule lines that appear before any BEGIN marker are ignored.
      if (type == null) {
        continue
      }
      if (line.startsWith(".")) {
        line = line.substring(1)
      }
      val isException = line.startsWith("!")
      if (isException) {
        line = line.substring(1)
      }
      if (isException) {
        if (exceptions == null) {
          exceptions = ArrayList()
        }
        exceptions.add(line)
        continue
      }
      if (rules == null) {
        rules = ArrayList()
      }
      rules.add(line)
    }
  }
}

fun loadAppCompatDrawable(context: Context, id: Int, theme: Resources.Theme?): Drawable? {
  var drawableContext = context
  // A given theme is applied through a wrapper that also takes the theme's resource configuration,
  // so theme attributes resolve against that theme rather than the context's own.
  if (theme != null) {
    val wrapper = ContextThemeWrapper(drawableContext, theme)
    wrapper.applyOverrideConfiguration(theme.resources.configuration)
    drawableContext = wrapper
  }
  return AppCompatResources.getDrawable(drawableContext, id)
}
