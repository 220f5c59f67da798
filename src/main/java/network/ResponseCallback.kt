/*
 * An OkHttp callback that logs failures through Timber and throws responses away.
 */
package network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

// Callback of a request whose answer is not needed (29: the app's apps/<id> call): failures are logged.
class ResponseCallback(variant: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) = Timber.e("Request %s failed: %s", call.request().url, e.localizedMessage)

    /**
     * Closing the response releases its connection; the body is never read.
     */
    override fun onResponse(call: Call, response: Response) = response.close()
}
