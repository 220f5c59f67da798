/*
 * Posts the stored refresh token as JSON to the server's token endpoint on the IO dispatcher, then
 * saves the returned access token and expiry as scoped preferences. Network errors are logged and
 * leave the response null, which ends the call with an error log and no saved state. When the body
 * parses as JSON, refreshLoginState runs with the three flags and false even if a field is
 * missing; a body that is not JSON skips it.
 */
package app.session

import app.pages.AppPages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.deeplink.PreferenceStore
import app.pages.PageHelpers
import app.previewer.utils.PreviewerUtils
import com.tormenix.previewer.BravoApp
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import logging.AppLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.net.UnknownHostException
import network.NetworkUtils

///  Fetch a fresh custom login token from the server
suspend fun LoginFragment.refreshToken(

	firstFlag : Boolean,
	secondFlag: Boolean,
	thirdFlag: Boolean
) {
	val freshTokenResponse  = withContext(Dispatchers.IO) {

		val baseUrl     = BravoApp.serverUrl
		val apiUrl      = if (baseUrl != null) NetworkUtils.toApiUrl(baseUrl) else null
		val url         = "$apiUrl${AppPages.appId()}/token"
		val bodyJson    = JSONObject()

		bodyJson.put("refreshToken", PreferenceStore.read(PageHelpers.getVersionedAppKey("customLoginRefreshToken")))

		val bodyString = bodyJson.toString()
		val bodyRequest = bodyString.toRequestBody("application/json; charset=utf-8".toMediaType())

		var response: String? = null
		var errMsg: String? = null

		try {

			val httpClient = PreviewerUtils.getHttpClient()
			val getFreshCustomLoginTokenRequest = Request.Builder().url(url).post(bodyRequest).build()

			// The call is wrapped by the Firebase Performance OkHttp helper; a response without a
			// body yields null, just like a failure.
			response = FirebasePerfOkHttpClient.execute(httpClient.newCall(getFreshCustomLoginTokenRequest))
				.body
				?.string()
		}
		catch (noConnectionException: UnknownHostException) {

			errMsg = noConnectionException.localizedMessage
			AppLog.tree.error("getFreshCustomLoginToken noConnectionException: %s", errMsg)
		}
		catch (exception: Exception) {

			errMsg = exception.localizedMessage
			AppLog.tree.error("getBravoIgetFreshCustomLoginTokenDTokenResponse exception: %s", errMsg)
		}

		response
	}

	var errMsg: String? = null

	// The response carries the access token, so its content is not logged
	AppLog.tree.debug("refresh response = %s", if (freshTokenResponse != null) "<redacted>" else null)

	if (freshTokenResponse != null) {
		try {

			val jsonObject = JSONObject(freshTokenResponse)

			try {

				val accessToken = jsonObject.getString("accessToken")

				PageHelpers.saveScopedPref(accessToken, "app_oauth_token")

				// The fields are read in order, so if expireAt is missing the access token is
				// already saved while the old expiry stays in place.
				val expireAt    = jsonObject.getLong("expireAt").toString()

				PageHelpers.saveScopedPref(expireAt, "customLoginExpireAt")
			}
			catch (innerException : JSONException) {

				errMsg = innerException.localizedMessage
				AppLog.tree.error("RefreshResponse: %s, error: %s", "<redacted>", errMsg)
			}

			refreshLoginState(firstFlag, secondFlag, thirdFlag, false)
		}
		catch (error: JSONException) {

			errMsg = error.localizedMessage
			AppLog.tree.error("Error parsing refreshResponse: %s (%s)", "<redacted>", errMsg)
		}
	}
	else { AppLog.tree.error("Could not refresh custom login token: refreshResponse is null") }
}
