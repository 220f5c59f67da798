/*
 * loaded only reports whether app has been set; failureCount starts at zero.
 */
package ads

import model.AppConfig

// The login screen's session: the app as the apps service last gave it, and the push-permission denials.
class LoginSession(@JvmField var app: AppConfig?) {
    val loaded: Boolean get() = app != null
    @JvmField var failureCount = 0
}
