/*
 * Applies the login configuration to the fragment, using BravoApp.configEndpoint when it is set
 * and otherwise loading it on the IO dispatcher through FetchBlock. Only a 200 code with a
 * non-null config is applied; any other result shows the response message in an alert on the host
 * activity.
 */
package app.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.previewer.util.setLoadingVisible
import app.previewer.util.showMessageAlert
import com.tormenix.previewer.BravoApp
import model.ApiResponse

///  Apply the stored config, or fetch it from the server first
suspend fun LoginFragment.fetchToken(canHandleLoginProviders: Boolean) {

	val config = BravoApp.configEndpoint

	if (config != null) {

		LoginFragment.applyConfig(this, canHandleLoginProviders, config)
	}
	else {
		val resolveIO = withContext(Dispatchers.IO, FetchBlock(2, null)) as ApiResponse
		val code = resolveIO.code
		val mapped = resolveIO.config

		if (code == 200 && mapped != null) {

			LoginFragment.applyConfig(this, canHandleLoginProviders, mapped)
		}
		else {

			///  Handle the error

			activity?.let {

				it.setLoadingVisible(true)
				it.showMessageAlert(message = resolveIO.message)
			}
		}
	}
}
