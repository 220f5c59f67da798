/*
 * Checks how incoming push messages become notifications, stored tokens and app events. Firebase
 * messages go through a service built by `service()`. `push()` sends a fixed title and alert with
 * a chosen message body. `posted()` and `shown()` read back what the notification manager
 * received. Chat tests first set the static app state and navigation stack, because the service
 * reads those globals to decide whether to post anything. The last test drives the silent-push
 * extension directly and watches the event bus and the analytics log.
 */
package pushtest

import analytics.Analytics
import android.app.Notification
import android.app.NotificationManager
import app.deeplink.DeepLinkRouter
import app.deeplink.PreferenceStore
import app.pages.PageHelpers
import com.google.firebase.messaging.RemoteMessage
import com.onesignal.G0_2
import com.onesignal.OSNotification
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.notifications.MyFirebaseMessagingService
import com.tormenix.previewer.notifications.SilentPushUpdatesNotificationServiceExtension
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import updates.AppUpdateEvent

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Each call builds and creates a new service instance, so any state a test expects to survive
     * must live in statics or preferences.
     */
    fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    fun posted() = shadowOf(BravoApp.appContext.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Formats each posted notification as "title: text" so a whole list of them can be compared in
     * one assertion.
     */
    fun shown() = posted().map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
    /**
     * The data map always carries the title "Ann" and the alert "Hi". Only the message JSON
     * varies, and it defaults to an empty object.
     */
    fun push(s: MyFirebaseMessagingService, message: String = "{}") =
        s.onMessageReceived(RemoteMessage.Builder("x@fcm").setData(mapOf("message" to message, "title" to "Ann", "alert" to "Hi")).build())

    @Test fun newTokenIsStoredAndReadBackByANewService() {
        // `onNewToken` has to persist the token somewhere other than the static field. Clearing
        // the static and then creating a second service proves that creation reloads it.
        service().onNewToken("t1")
        MyFirebaseMessagingService.token = null
        service()
        assertEquals("t1", MyFirebaseMessagingService.token)
    }

    @Test fun chatPushPostsTheMessageAndItsSummary() {
        // A foreground app whose navigation stack top is "home" is the case in which a chat push
        // is allowed to post.
        BravoApp.appState = "foreground"; DeepLinkRouter.reset(); DeepLinkRouter.navigationStack.add("home")
        val s = service()
        push(s); push(s)
        // Two pushes give one individual notification plus one summary whose text counts both
        // messages. The second push does not post a second individual entry.
        assertEquals(listOf("Ann: Hi", "CometChat: 2 messages"), shown())
        // Every posted notification must point at a channel that already exists, or the platform
        // would drop it.
        assertTrue(posted().all { BravoApp.appContext.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(it.channelId) != null })
        val tap = shadowOf(posted()[0].contentIntent)
        assertTrue(tap.isImmutable && tap.savedIntent.getBooleanExtra("cometchat_push", false))
    }

    /**
     * Exercises the three rejection paths in turn: background state, a chat page that is both on
     * top of the stack and stored as the chat page id, and an unparseable message body.
     */
    @Test fun chatPushIsNotPostedInTheBackgroundOnTheChatPageOrWithBadJson() {
        val logs = ArrayList<String>()
        Timber.uprootAll()
        // Collects only the message text of each log call, so the final log line can be checked.
        Timber.plant(object : Timber.Tree() { override fun log(p: Int, t: String?, m: String, e: Throwable?) { logs += m } })
        BravoApp.appState = "background"; DeepLinkRouter.reset(); DeepLinkRouter.navigationStack.add("chat")
        push(service())
        BravoApp.appState = "foreground"
        PreferenceStore.putString(PageHelpers.versionedAppKey("chat_page_id"), "chat")
        push(service())
        push(service(), "{")
        assertEquals(listOf<String>(), shown())
        // The bad-JSON push must end in the error branch. It must not log anything about
        // visibility, which shows that parsing failed before the visibility decision was reached.
        assertTrue(logs.last().startsWith("onMessageReceived error: ") && "visible" !in logs.last())
    }

    @Test fun appUpdatedPushPostsAnUpdateAndOtherPushesAreCountedAndShown() {
        val got = ArrayList<AppUpdateEvent>()
        val sub = object { @Subscribe fun on(e: AppUpdateEvent) { got += e } }
        EventBus.getDefault().register(sub)
        val ext = SilentPushUpdatesNotificationServiceExtension()
        // An "app.updated" event is consumed silently. It posts an update event, completes the
        // notification and never shows it.
        val up = G0_2(OSNotification(JSONObject("{\"event\":\"app.updated\"}"), "p1"))
        ext.remoteNotificationReceived(BravoApp.appContext, up)
        EventBus.getDefault().unregister(sub)
        assertTrue(got.single().update && up.completed && up.shown == null)
        Analytics.logged.clear()
        val n = OSNotification(JSONObject("{\"event\":\"other\"}"), "p2")
        val other = G0_2(n)
        ext.remoteNotificationReceived(BravoApp.appContext, other)
        // Any other event is shown with the same notification object the extension received, not a
        // copy.
        assertSame(n, other.shown)
        // The id given to the notification ("p2") is logged as "push_id" on the "Push Received"
        // analytics event.
        assertEquals("p2", Analytics.logged.single { it.first == "Push Received" }.second.getString("push_id"))
    }
}
