/*
 * Runs one of several unrelated callback jobs, chosen by variant, behind a single Kotlin function
 * type that also serves as a Play services OnSuccessListener. onSuccess forwards to invoke, so the
 * same object can be attached to a Task, as fetchLocation does with variant 1 for the last known
 * location. The captured value carries whatever each branch needs and is cast to a different type
 * per variant, so a captured value or argument of the wrong type throws ClassCastException.
 */
package app.session

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.SnapshotStateList
import android.content.Context
import android.location.Location
import com.tormenix.previewer.BravoApp
import com.onesignal.o1_2
import com.google.android.gms.tasks.OnSuccessListener
import tech.linjiang.pandora.ui.Dispatcher
import app.deeplink.PreferenceStore
import app.pages.PageHelpers
import app.previewer.utils.PreviewerUtils
import model.BravoIdentity
import lists.ListItemFactory
import tasks.ListItemContent
import providers.ItemProvider
import permissions.PermissionResult
import permissions.PermissionType
import logging.AppLog

class CallbackHandler(
	@JvmField val captured: Any?,
	@JvmField val variant: Int
) : (Any?) -> Any?, OnSuccessListener<Any?> {

	/**
	 * The Task listener has no return value, so whatever invoke returns is dropped here.
	 */
	override fun onSuccess(p0: Any?) { invoke(p0) }

	@Suppress("UNCHECKED_CAST")
	override fun invoke(p1: Any?): Any? {

		// Variant is fixed at construction, so an instance always takes the same branch; any value
		// outside 0 to 6 falls to the ItemProvider lookup.
		return when (variant) {

			// Notification permission result
			0 -> {

				val isResultPositivePost = (p1 as PermissionResult).isGranted(PermissionType.POST_NOTIFICATIONS)

				if (isResultPositivePost) {

					AppLog.tree.debug(">>> Pushes accepted")

					o1_2.K()

					// Exceptions while reading, decoding or sending the stored identity are logged
					// instead of propagating out of the permission callback.
					try {

						val strBravoIdentity = PreferenceStore.read(PageHelpers.getVersionedAppKey("entire_bravo_id_token"))

						// Without a stored identity token nothing is sent.
						if (strBravoIdentity != null) {
							val identity = PreviewerUtils.getJsonParser().decodeFromString(BravoIdentity.serializer(), strBravoIdentity)

							PageHelpers.sendIdentity(identity as BravoIdentity)
						}
					} catch (e: Exception) {
						val errMsg = e.localizedMessage

						AppLog.tree.error("Error sending BravoIdentity to OneSignal: %s", errMsg)
					}
				} else {

					AppLog.tree.debug(">>> Pushes denied")

					// A denial is counted on the fragment's session; nothing is counted
					// when it is null.
					val session = (captured as LoginFragment).session

					if (session != null) {
						session.failureCount++
					}
				}

				Unit
			}

			// Stores the last location and forwards it
			1 -> {

				// The location is stored before the captured callback runs, so that callback
				// already sees the updated BravoApp.lastLocation.
				val location = p1 as Location

				BravoApp.lastLocation = location

				(captured as (Any?) -> Any?)(location)

				Unit
			}

			// An element that is the collection itself prints as a placeholder instead of
			// recursing; a null element prints as null.
			2 -> if (p1 === (captured as AbstractCollection<*>)) "(this Collection)" else p1.toString()

			3 -> {

				val entry = p1 as Map.Entry<*, *>
				val contextMap = captured as AbstractMap<*, *>

				// Example: a map that holds itself as a value renders that entry as key=(this
				// Map).
				val keyStr    : String = if (entry.key   === contextMap) "(this Map)" else entry.key.toString()
				val valueStr  : String = if (entry.value === contextMap) "(this Map)" else entry.value.toString()

				"$keyStr=$valueStr"
			}

			4 -> (captured as () -> Any?)()

			5 -> {

				(p1 as Int)

				Dispatcher.start(captured as Context, 1)

				Unit
			}

			6 -> {

				// The item count is the list size at the time this block runs, and each item's
				// content and content type are built from the same list.
				val list = captured as SnapshotStateList<*>

				(p1 as LazyListScope).items(
					count       = list.size,
					key         = null,
					itemContent = composableLambdaInstance(-632812321, true, ListItemContent(list)),
					contentType = ListItemFactory(list, 10)
				)

				Unit
			}

			else -> (captured as ItemProvider).get(p1 as Int)
		}
	}
}
