/*
 * Groups small unrelated callbacks behind one function type, choosing the behaviour by variant:
 * location logging, a text check, failure and purchase-error logging, caching offered packages and
 * hex formatting. It also implements OnFailureListener, so variant 3 can sit on a location Task's
 * failure path, as fetchLocation attaches it.
 */
package app.session

import android.location.Location
import com.tormenix.previewer.BravoApp
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesKt
import logging.AppLog
import com.google.android.gms.tasks.OnFailureListener
import input.InputComponent

class LocationCallback(
	@JvmField val variant: Int
) : (Any?) -> Any?, OnFailureListener {

	override fun onFailure(p0: Exception) { invoke(p0) }

	override fun invoke(p1: Any?): Any? {

		return when (variant) {

			0 -> {

				val location = p1 as Location

				AppLog.tree.debug("Location obtained: %s", location)

				Unit
			}

			1 -> {

				val location = p1 as Location

				AppLog.tree.debug("Location obtained: %s", location)

				Unit
			}

			// Whether the second-to-last character of the input text is ':'
			2 -> {

				val inputField  = p1 as InputComponent
				val text    = inputField.data.text

				// Null text, or text shorter than two characters, yields false rather than a check.
				text != null && text.getOrNull(text.length - 2) == ':'
			}

			3 -> {

				val exception = p1 as Exception
				val errMsg = exception.localizedMessage

				AppLog.tree.error("Error getting location from fusedLocationProviderClient: %s", errMsg)

				Unit
			}

			4 -> {

				val error  = p1 as PurchasesError
				val message = error.message
				val underlyingErrorMessage = error.underlyingErrorMessage

				AppLog.tree.error("revenuecat error-> %s (%s)", message, underlyingErrorMessage)

				Unit
			}

			5 -> {

				// Only a non-empty package list of the current offering replaces
				// BravoApp.offeringPackages; a missing offering or an empty list keeps the
				// previous value.
				val packages = (p1 as Offerings).current?.availablePackages?.takeIf { it.isNotEmpty() }

				packages?.let {

					BravoApp.offeringPackages = packages
				}

				Unit
			}

			6 -> {

				val byteValue = p1 as Byte

				// Example: a byte of 10 gives 0a, and a byte of -1 gives ff.
				String.format("%02x", byteValue)
			}

			7 -> PurchasesKt.a(p1 as PurchasesError)

			// True only when the argument is null.
			8 -> p1 == null

			9 -> {

				val location = p1 as Location

				AppLog.tree.debug("Location obtained: %s", location)

				Unit
			}

			else -> {

				// Every variant not matched above expects an ImageProvider here.
				val provider = p1 as ImageProvider

				AppLog.tree.debug("Selected ImageProvider: %s", provider.name)

				Unit
			}
		}
	}
}
