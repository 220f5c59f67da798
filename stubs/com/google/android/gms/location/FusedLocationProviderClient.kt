// Stands in for the fused location provider: it answers only a location set on it (setMockLocation).
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(context: Context) {
    private var location: Location? = null

    fun setMockLocation(location: Location) {
        this.location = location
    }

    /**
     * Fails when no location is set, while the real client's task succeeds with a null location.
     */
    val lastLocation: Task<Location>
        get() = location?.let { Tasks.forResult(it) } ?: Tasks.forException(IllegalStateException("No location known"))
}
