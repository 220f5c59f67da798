/*
 * Receives Firebase Cloud Messaging pushes, keeps the messaging token in a shared companion field
 * backed by PreferenceStore, and posts a chat notification plus a group summary. onMessageReceived
 * counts each push and stores its whole data map in json. It calls showNotification only when the
 * data has a "message" entry that parses as JSON, the app state is not "background", and the top
 * of DeepLinkRouter's navigation stack differs from the stored chat page id. showNotification
 * reads title and alert from json, so onMessageReceived must set that field first. Exceptions in
 * either method are logged or printed, never rethrown.
 */
package com.tormenix.previewer.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import channels.NotificationChannelHelper
import collections.CollectionsUtils
import com.tormenix.previewer.BravoApp
import com.tormenix.previewer.activities.BravoActivity
import com.cometchat.pro.models.Group
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import logging.Logger2
import org.json.JSONException
import org.json.JSONObject
import app.pages.PageHelpers
import payloads.PushPayload
import app.previewer.utils.PreviewerUtils
import app.deeplink.DeepLinkRouter
import app.deeplink.PreferenceStore

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Shared by all instances and first read from the stored value when the class loads.
         */
        var token: String? = PreferenceStore.getString("firebase_messaging_token")
    }

    init {
        // Rereads the stored token whenever a service instance is created, so a token saved by an
        // earlier onNewToken replaces the value read at class load.
        token = PreferenceStore.getString("firebase_messaging_token")
    }

    override fun onNewToken(newToken: String) {
        Logger2.debug("MyFirebaseMessagingService >>> Refreshed token")

        token = newToken
        PreferenceStore.putString("firebase_messaging_token", newToken)
    }

    /**
     * Per-instance count of received pushes, including ones that are not shown; after three pushes
     * to one instance the summary reads "3 messages".
     */
    private var count = 0
    /**
     * Whole data map of the latest push; showNotification reads "title" and "alert" from it.
     */
    var json: JSONObject? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            count++

            json = JSONObject(remoteMessage.data)

            // Parsing the message throws JSONException for text that is not a JSON object, which
            // ends handling in the catch below.
            remoteMessage.data["message"]?.let { message ->
                JSONObject(message)

                val notification = PushPayload()
                if (BravoApp.appState != "background") {
                    var currentPage: String? = null
                    // With an empty stack currentPage stays null, so the check below suppresses
                    // the push only if the stored chat page id is also null.
                    DeepLinkRouter.navigationStack.let { stack ->
                        if (stack.isNotEmpty()) {
                            currentPage = CollectionsUtils.top(stack)
                        }
                    }

                    if (currentPage != PreferenceStore.getString(PageHelpers.versionedAppKey("chat_page_id"))) {
                        showNotification(notification)
                        return
                    }
                }
                // Reached when the app state is "background" or the chat page is on top; nothing
                // is shown in either case.
                Logger2.error("onMessageReceived error: Not showing push because page is visible")
            } ?: run {
                Logger2.debug("remoteMessage.data[message] is null: %s", remoteMessage.data.toString())
            }
        } catch (e: JSONException) {
            Logger2.error("onMessageReceived error: %s", e.localizedMessage)
        } catch (e: Exception) {
            Logger2.error("onMessageReceived error: %s", e.localizedMessage)
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageTitle: String?, messageBody: String?) {
        // FLAG_ACTIVITY_CLEAR_TOP reuses a running BravoActivity and finishes the activities above
        // it.
        val intent = Intent(this, BravoActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0 /* Request code */,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "default_notification_channel_id"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // A null title falls back to the fixed text "Firebase Cloud Messaging".
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(messageTitle ?: "Firebase Cloud Messaging")
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.prepare()
            notificationManager.createNotificationChannel(NotificationChannelHelper.buildChannel())
        }

        // Fixed id 0, so each call replaces the notification previously posted with that id.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    private fun showNotification(payload: PushPayload) {
        try {

            val allActivties = BravoActivity::class.java
            val context = PreviewerUtils.getAppContext()
            val okActivityIntent = Intent(context, allActivties)

            // The chat type is always null here
            val type: String? = null

            payload.let {

                // The "type" extra is always set; the user extras follow only when type is "user".
                okActivityIntent.putExtra("type", type)
                if (type == "user") okActivityIntent.apply {
                    putExtra("name", null as String?)
                    putExtra("uid", null as String?)
                    putExtra("avatar", null as String?)
                    putExtra("status", null as String?)
                }
                else if (type == "group") {
                    // A null value cannot be cast to CometChat's Group and fails here
                    null as Group
                }
            }

            okActivityIntent.putExtra("cometchat_push", true)

            // FLAG_ONE_SHOT lets the intent fire once; FLAG_UPDATE_CURRENT with request code 0
            // replaces the extras of a matching pending intent already issued, so the latest
            // push's extras are used.
            val okActivityPendingIntent = PendingIntent.getActivity(
                PreviewerUtils.getAppContext(),
                0,
                okActivityIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val channelId = PreviewerUtils.getAppContext().getString(R.string.cometchat_notification_id)

            // If json lacks "title" or "alert", getString throws JSONException, the catch below
            // prints it and nothing is posted.
            val mBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.design_vitaminak_ic_notification)
                .setContentTitle(json?.getString("title"))
                .setContentText(json?.getString("alert"))
                .setColor(resources.getColor(R.color.colorPrimary))
                .setLargeIcon(null as Bitmap?).setGroup("bravo_cometchat_channel_id")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            if (type == "image") {
                NotificationCompat.BigPictureStyle()
                throw ClassCastException()
            }

            val summaryNotificationChannelId =
                PreviewerUtils.getAppContext().getString(R.string.cometchat_notification_id)
            // Shares the message's group key so the system bundles the message under this summary.
            val summaryBuilder = NotificationCompat.Builder(this, summaryNotificationChannelId)
                .setContentTitle("CometChat")
                .setContentText("$count messages")
                .setSmallIcon(R.drawable.design_vitaminak_ic_notification)
                .setGroup("bravo_cometchat_channel_id")
                .setGroupSummary(true)


            // Each message reuses id 0 and replaces the previous one, while id 1 holds the single
            // summary.
            val summaryNotificationId = 1
            val notificationId = 0



            val notificationManager = NotificationManagerCompat.from(this)
            mBuilder.run {
                // Priority decides heads-up display only before Android 8; from then on the
                // channel's importance decides.
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setContentIntent(okActivityPendingIntent)
                setCategory("msg")
                setDefaults(Notification.DEFAULT_VIBRATE)
                notificationManager.notify(notificationId, build())
            }
            // The summary is posted after the message it groups.
            notificationManager.notify(summaryNotificationId, summaryBuilder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
