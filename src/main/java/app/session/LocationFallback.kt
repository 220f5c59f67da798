/*
 * Recovers from a location error by logging its message and answering whatever
 * BravoApp.lastLocation holds.
 */
package app.session

import com.tormenix.previewer.BravoApp
import logging.AppLog

// When the location can't be fetched: logs why, and answers the last known location, if any.
class LocationFallback : (Throwable) -> Any? {
    override fun invoke(error: Throwable): Any? {
        AppLog.tree.error("Location unavailable: %s", error.localizedMessage)
        return BravoApp.lastLocation
    }
}
