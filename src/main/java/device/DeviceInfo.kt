/*
 * Reports device facts: a stored installation id, the model name and the location switch. It also
 * checks page entitlements and chat availability against BravoApp state.
 */
package device

import android.content.Context
import android.location.LocationManager
import android.os.Build
import androidx.core.location.LocationManagerCompat
import app.deeplink.PreferenceStore
import com.tormenix.previewer.BravoApp
import app.model.ScopeConfig
import java.util.UUID

object DeviceInfo {
    // A random id kept for this installation
    @JvmStatic
    fun deviceId(): String = PreferenceStore.getString("device_id") ?: UUID.randomUUID().toString().also { PreferenceStore.putString("device_id", it) }

    @JvmStatic
    fun getId(): String = deviceId()

    @JvmStatic
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    // A page that asks for entitlements is allowed only with one of the user's
    @JvmStatic
    fun isAllowedOnDevice(scopeConfig: ScopeConfig?): Boolean {
        val required = scopeConfig?.entitlements
        // A null or empty requirement always allows. Otherwise one overlap is enough: required
        // [pro] with entitlements [pro, beta] allows, and with an empty list denies.
        return required.isNullOrEmpty() || BravoApp.entitlements.any { it in required }
    }

    @JvmStatic
    fun isChatEnabled(): Boolean = BravoApp.cometChatSettings != null
}
