// Stand-in for Auth0's account: its networking client and the Auth0-Client telemetry value.
package config

import android.os.Build
import android.util.Base64
import okhttp3.OkHttpClient

class ComponentConfig(clientId: String, domain: String) {
    @JvmField val connection: Any = OkHttpClient()
    @JvmField val userAgent = UserAgent()

    class UserAgent {
        @JvmField val value: Any? = Base64.encodeToString("{\"name\":\"Auth0.Android\",\"env\":{\"android\":\"${Build.VERSION.SDK_INT}\"}}".toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
