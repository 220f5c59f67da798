/*
 * Reports an OkHttp call's end to a ResultCallback: false with the exception message, or the
 * response's success flag and its body text.
 */
package adapters

import callbacks.ResultCallback
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Hands an OkHttp call's outcome to a ResultCallback; variant names the request (19: user metadata).
class CallbackAdapter(private val callback: ResultCallback, variant: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) = callback.onResult(false, e.localizedMessage)

    /**
     * use closes the response once onResult returns or throws.
     */
    override fun onResponse(call: Call, response: Response) = response.use {
        callback.onResult(it.isSuccessful, it.body?.string())
    }
}
