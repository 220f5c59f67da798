/*
 * Implements several unrelated callback and helper roles in one class, with each instance keeping
 * its state in three untyped slots that the role's methods cast back to concrete types. The image
 * methods reread a rewindable byte stream, and the transcoder picks a transformer by drawable
 * kind. The cache methods keep weak references in a map and tell a listener when one is released.
 * The HTTP methods build and run a GET request or handle OkHttp results, and the Firebase
 * completion handler turns an app-identity check into a phone verification request. The companion
 * helpers parse JSON and build query strings without an instance.
 */
package app.auth.phone

import adapter.ErrorAdapter
import analytics.Analytics
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.compose.runtime.MutableState
import app.pages.AppPages
import appcontext.ContextHolder
import cache.Resource
import cache.ResourceKey
import cache.ResourceListener
import cache.ResourceValue
import cache.ResourceWeakReference
import com.tormenix.previewer.activities.BravoActivity
import com.auth0.android.request.internal.GsonAdapter
import com.auth0.android.request.internal.b_2
import com.bumptech.glide.load.ImageHeaderParser
import com.bumptech.glide.load.data.InputStreamRewinder
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.zzaco
import com.google.android.gms.internal.firebase_auth_api.zzads
import com.google.android.gms.internal.firebase_auth_api.zzagd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import config.ComponentConfig
import dialog.ToggleCallback
import drawable.AnimatedDrawable
import event.PreviewEvent
import image.ByteStream
import image.ImageResource
import image.ResourceCallback
import influence.InfluenceId
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.lang.ref.ReferenceQueue
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.inject.Provider
import javax.net.ssl.HttpsURLConnection
import json.JsonHolder
import log.EventLogger
import memory.ArrayPool
import navigation.Navigation
import network.HttpResult
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import options.DecodeOptions
import org.json.JSONArray
import org.json.JSONException
import org.slf4j.event.SubstituteLoggingEvent
import org.slf4j.helpers.SubstituteLogger
import platform.InvalidAppException
import pool.BufferPool
import request.RequestExecutor
import response.ResponseType
import scheduling.ComponentFactory
import scheduling.Settings
import tasks.ViewStateHelper
import store.Session
import app.previewer.utils.ImageDecoder
import tasks.CallbackRunnable
import toast.ToastRunnable
import transcode.DrawableTransformer
import transcoder.AnimatedTransformer
import transcoder.Transcoder
import app.deeplink.DeepLinkRouter
import app.deeplink.PreferenceStore
import verification.VerificationResult
import verify.ApiException
import verify.NetworkException
import verify.VerificationCallbacks
import verify.VerificationRequest

// One instance serves a single one of the implemented roles; the meaning of the
// three slots depends on which constructor and role it was created for.
class AuthRequestHandler : Callback, EventLogger, Provider<Any>, ToggleCallback,
    ResourceCallback, OnCompleteListener<Any>, Transcoder {
    /**
     * Untyped slot whose content depends on the role; every method casts it without checking, so
     * filling the slots for one role and calling another role's method ends in a
     * ClassCastException.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    companion object {
        /**
         * Appends one InfluenceId per array element, all tagged with the same i; for ["a","b"] and
         * i = 3 it adds ("a",3) then ("b",3). A null or empty array adds nothing.
         */
        @JvmStatic
        fun addInfluences(arrayList: ArrayList<InfluenceId>, jSONArray: JSONArray?, i: Int) {
            if (jSONArray != null) {
                val length = jSONArray.length()
                if (length > 0) {
                    var index = 0
                    while (true) {
                        val i2 = index + 1
                        // An element whose getString throws is skipped after printing the stack
                        // trace, and the loop goes on with the next index, so one bad entry does
                        // not drop the rest.
                        try {
                            val string = jSONArray.getString(index)
                            arrayList.add(InfluenceId(string, i))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        if (i2 >= length) {
                            return
                        }
                        index = i2
                    }
                }
            }
        }

        /**
         * Encodes each map value as UTF-8 form data and joins the pairs with "&"; a null value
         * gives "key=" and keys are not encoded. Pair order follows the HashMap's iteration order,
         * not insertion order.
         */
        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun buildUrl(str: String, hashMap: HashMap<String, String>): String {
            val sb = StringBuilder()
            val it = hashMap.entries.iterator()
            // The first entry is written before the loop so that "&" only ever goes between pairs.
            val next = it.next()
            sb.append(next.key)
            sb.append("=")
            sb.append(if (next.value != null) URLEncoder.encode(next.value, "UTF-8") else "")
            while (it.hasNext()) {
                val next2 = it.next()
                sb.append("&")
                sb.append(next2.key)
                sb.append("=")
                sb.append(if (next2.value != null) URLEncoder.encode(next2.value, "UTF-8") else "")
            }
            val sb2 = sb.toString()
            if (sb2.isEmpty()) {
                return str
            }
            return if (str.contains("?")) {
                if (!str.endsWith("&")) "$str&$sb2" else str + sb2
            } else "$str?$sb2"
        }

        /**
         * Parses str into the second slot of the holder chosen by the response type and links that
         * holder into influenceDataHolder when one is given: type 0 goes to the first slot of
         * influenceDataHolder, type 1 to its second. Other ordinals leave everything untouched and
         * parse nothing.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun assignJsonArray(
            influenceResponseType: ResponseType,
            influenceResponseHolder: JsonHolder,
            jsonarrayResponseHolder: JsonHolder,
            str: String,
            influenceDataHolder: JsonHolder?
        ) {
            when (influenceResponseType.ordinal) {
                0 -> {
                    influenceResponseHolder.second = JSONArray(str)
                    if (influenceDataHolder != null) {
                        influenceDataHolder.first = influenceResponseHolder
                    }
                }

                1 -> {
                    jsonarrayResponseHolder.second = JSONArray(str)
                    if (influenceDataHolder != null) {
                        influenceDataHolder.second = jsonarrayResponseHolder
                    }
                }
            }
        }

        /**
         * Same dispatch as assignJsonArray, but the parsed array goes into the chosen holder's
         * first slot and a new wrapper holder is returned, with the chosen holder in its first
         * slot for type 0 or its second for type 1. Any other ordinal returns null without
         * parsing.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun createHolder(
            influenceResponseType: ResponseType,
            influenceResponseHolder: JsonHolder,
            jsonarrayResponseHolder: JsonHolder,
            str: String
        ): JsonHolder? {
            var influenceData: JsonHolder? = null
            when (influenceResponseType.ordinal) {
                0 -> {
                    influenceResponseHolder.first = JSONArray(str)
                    influenceData = JsonHolder(
                        19,
                        influenceResponseHolder,
                        null
                    )
                }

                1 -> {
                    jsonarrayResponseHolder.first = JSONArray(str)
                    influenceData = JsonHolder(
                        19,
                        null,
                        jsonarrayResponseHolder
                    )
                }
            }
            return influenceData
        }
    }

    constructor(first: Any?, second: Any?, third: Any?) {
        this.first = first
        this.second = second
        this.third = third
    }

    override fun logArgument(str: String) {
        recordEvent(arrayOf<Any?>(str))
    }

    /**
     * The stream is reset before each read so orientation, type and bitmap decoding all start from
     * the marked position, whichever is called first.
     */
    @Throws(IOException::class)
    override fun imageOrientation(): Int {
        val inputStream = (first as InputStreamRewinder).b as ByteStream
        inputStream.reset()
        return ImageDecoder.getOrientation(third as ArrayList<ImageHeaderParser>, inputStream, second as BufferPool)
    }

    override fun decodeBitmap(options: BitmapFactory.Options): Bitmap? {
        val inputStream = (first as InputStreamRewinder).b as ByteStream
        inputStream.reset()
        return BitmapFactory.decodeStream(inputStream, null, options)
    }

    override fun logMessage(str: String) {
        recordEvent(null)
    }

    override fun debug(str: String) {
        recordEvent(null)
    }

    /**
     * Caps the mark limit at the buffer's current length while holding the stream's monitor, so
     * the change does not interleave with other code synchronized on the same stream.
     */
    override fun stopGrowingBuffers() {
        val inputStream = (first as InputStreamRewinder).b as ByteStream
        synchronized(inputStream) { inputStream.markLimit = inputStream.buffer.size }
    }

    override fun error(str: String, th: Throwable?) {
        recordEvent(null)
    }

    override fun logObject(obj: Any?, str: String) {
        recordEvent(arrayOf(obj))
    }

    /**
     * A BitmapDrawable has its bitmap wrapped in an ImageResource drawn from the ArrayPool in
     * first and passed to the transformer in second. An AnimatedDrawable sends the original
     * resource to the transformer in third, and any other drawable, including null, yields null.
     */
    override fun transcode(resource: Resource<Drawable?>, options: DecodeOptions): Resource<*>? {
        val drawable = resource.get() as Drawable?
        return if (drawable is BitmapDrawable) {
            (second as DrawableTransformer).transcode(
                ImageResource.obtain(
                    (drawable as BitmapDrawable).bitmap,
                    first as ArrayPool
                ), options
            )
        } else if (drawable is AnimatedDrawable) {
            (third as AnimatedTransformer).transcode(resource, options)
        } else null
    }

    /**
     * Builds a new ComponentFactory on every call, reading the session and settings from their
     * providers at call time rather than caching them.
     */
    override fun get(): Any {
        val context = (first as ContextHolder).context as Context
        val session = (second as Provider<*>).get() as Session
        val settings = (third as Provider<*>).get() as Settings
        return ComponentFactory(context, session, settings)
    }

    override fun getName(): String {
        return first as String
    }

    /**
     * Clears the boolean state in first, then shows the failure text through a posted runnable.
     */
    override fun onFailed(str: String) {
        (first as MutableState<Boolean>).value = false
        // Posting to the main looper runs the toast on the main thread whatever thread reported
        // the failure.
        Handler(Looper.getMainLooper()).post(
            ToastRunnable(
                4,
                third as Context,
                str
            )
        )
    }

    @Throws(IOException::class)
    override fun imageType(): ImageHeaderParser.ImageType? {
        val inputStream = (first as InputStreamRewinder).b as ByteStream
        inputStream.reset()
        return ImageDecoder.getType(third as ArrayList<ImageHeaderParser>, inputStream, second as BufferPool)
    }

    /**
     * Clears the state in first and flips the one in second, then persists the new value together
     * with an expiry and posts a toast carrying the state.
     */
    override fun onToggle() {
        var mutableState = (first as MutableState<Boolean>)
        mutableState.value = false
        mutableState = second as MutableState<Boolean>
        mutableState.value = !ViewStateHelper.currentValue(mutableState)
        // Turning the state on stores expiry 0; turning it off stores now plus 86,400,000 ms, so
        // switching off at time 1,000 stores 86,401,000, one day later.
        PreferenceStore.saveState(
            mutableState.value,
            (if (mutableState.value) 0 else System.currentTimeMillis() + 86400000).toLong()
        )
        Handler(Looper.getMainLooper()).post(
            ToastRunnable(
                3,
                third as Context,
                mutableState
            )
        )
    }

    /**
     * Registers the weak reference with the queue in second so the garbage collector can enqueue
     * it once the value becomes unreachable. Putting a second value under the same key replaces
     * the old entry.
     */
    @Synchronized
    fun activate(key: ResourceKey?, value: ResourceValue?) {
        val resourceWeakReference =
            ResourceWeakReference(key, value, second as ReferenceQueue<ResourceValue>)
        val put = (first as HashMap<ResourceKey?, ResourceWeakReference>).put(key, resourceWeakReference)
        // The replaced reference drops both its strong resource and its referent, so the old entry
        // no longer holds the value.
        if (put != null) {
            put.resource = null
            put.clear()
        }
    }

    /**
     * Removes the key's map entry under the lock and stops there if the reference is not cacheable
     * or has already lost its resource. Otherwise it rebuilds a ResourceValue from the retained
     * resource and hands it to the listener in third.
     */
    fun cleanupReference(resourceWeakReference: ResourceWeakReference) {
        val resource = synchronized(this) {
            (first as HashMap<ResourceKey?, ResourceWeakReference>).remove(
                resourceWeakReference.key
            )
            if (!resourceWeakReference.cacheable) {
                return
            }
            resourceWeakReference.resource ?: return
        }
        // The listener is notified outside the lock.
        val inboundResourceValue = ResourceValue(
            resource, true, false, resourceWeakReference.key, third as ResourceListener?
        )
        (third as ResourceListener).onResourceReleased(resourceWeakReference.key, inboundResourceValue)
    }

    /**
     * Sends a GET request to the URL built from first plus the query parameters in second, with
     * the headers in third, and returns the status code together with the whole body as text.
     */
    @Throws(IOException::class)
    fun executeGet(): HttpResult {
        var outEntity: String? = null
        var httpsUrlConnection: HttpsURLConnection? = null
        var inputStream: InputStream? = null
        try {
            val url = buildUrl(first as String, second as HashMap<String, String>)
            val logTag = "FirebaseCrashlytics"
            val message = "GET Request URL: $url"
            // Priority 2 is Log.VERBOSE, so the URL is written only when verbose logging is
            // enabled for that tag.
            if (Log.isLoggable(logTag, 2)) {
                Log.v(logTag, message, null)
            }
            val httpsUrlConnection1 = URL(url).openConnection() as HttpsURLConnection
            httpsUrlConnection = httpsUrlConnection1
            // Both timeouts are in milliseconds, so connecting and each read may wait at most ten
            // seconds before an IOException.
            httpsUrlConnection1.setReadTimeout(10000)
            httpsUrlConnection1.setConnectTimeout(10000)
            httpsUrlConnection1.setRequestMethod("GET")
            for ((key, value) in third as HashMap<String, String>) {
                httpsUrlConnection1.addRequestProperty(key, value)
            }
            httpsUrlConnection1.connect()
            val responseCode = httpsUrlConnection1.getResponseCode()
            // For error status codes HttpsURLConnection throws from getInputStream, so such
            // responses leave through the IOException instead of returning an HttpResult.
            inputStream = httpsUrlConnection1.getInputStream()
            if (inputStream != null) {
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                // The body is read in chunks of 8192 characters until read returns -1, then
                // joined; a null stream leaves the body null.
                val cArr = CharArray(8192)
                val sb = StringBuilder()
                while (true) {
                    val read = bufferedReader.read(cArr)
                    if (read == -1) {
                        break
                    }
                    sb.append(cArr, 0, read)
                }
                outEntity = sb.toString()
            }
            return HttpResult(responseCode, outEntity)
        } finally {
            // Runs on success and on exceptions alike, closing the stream before the connection is
            // released.
            if (inputStream != null) {
                inputStream.close()
            }
            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect()
            }
        }
    }

    /**
     * Fills the slots with the config, a request executor that parses error bodies through the
     * Gson instance, and that same Gson instance.
     */
    constructor(config: ComponentConfig) {
        val connection = config.connection
        val gson = b_2.a
        val errorAdapter = ErrorAdapter(GsonAdapter.forMap(gson))
        val requestExecutor = RequestExecutor(connection, errorAdapter)
        first = config
        second = requestExecutor
        third = gson
        // Every request sent through this executor carries the user agent value as the
        // Auth0-Client header; the cast fails if that value is not a String.
        val clientInfo = config.userAgent.value as String
        (requestExecutor.headers as LinkedHashMap<String, String>).put("Auth0-Client", clientInfo)
    }

    /**
     * Leaves all three slots null, so they must be assigned before any role method is called.
     */
    constructor()

    /**
     * Turns the outcome of the app-identity task in first into a phone verification request
     * through the FirebaseAuth in third. On success both tokens come from the result; on failure
     * it either reports the error to the caller's callbacks or continues with no tokens.
     */
    override fun onComplete(task: Task<Any>) {
        val successful = task.isSuccessful
        val request = first as VerificationRequest
        val token: String?
        val secondToken: String?
        if (!successful) {
            val exception = task.exception
            Log.e(
                "FirebaseAuth",
                "Error while validating application identity: " + (if (exception != null) exception.message else "")
            )
            token = null
            // Only a network failure or an API error code ending in "UNAUTHORIZED_DOMAIN" aborts
            // the request. The failure callback then runs on the request's executor for the number
            // in second, and no verification is sent.
            if (exception != null && (exception is NetworkException
                        || exception is ApiException && exception.errorCode.endsWith("UNAUTHORIZED_DOMAIN"))
            ) {
                val failure = exception as InvalidAppException
                val phoneNumber = second as String
                Log.e("FirebaseAuth", "Invoking verification failure callback for phone number/uid - $phoneNumber")
                val callback = zzads.zza(phoneNumber, request.callbacks, null)
                val runnable = CallbackRunnable(20)
                runnable.callback = callback
                runnable.error = failure
                request.executor.execute(runnable)
                return
            }
            // Other failures fall through with both tokens null.
            Log.e("FirebaseAuth", "Proceeding without any application identifier.")
            secondToken = null
        } else {
            token = (task.result as VerificationResult).primaryToken
            secondToken = (task.result as VerificationResult).secondaryToken
        }
        val firebaseAuth = third as FirebaseAuth
        val longValue = request.timeoutSeconds
        // The auto-retrieval timeout must lie between 0 and 120 seconds inclusive; 121 throws
        // before any request is built.
        if (longValue < 0L || longValue > 120L) {
            throw IllegalArgumentException("We only support 0-120 seconds for sms-auto-retrieval timeout")
        }
        val phoneNumber = request.phoneNumber
        Preconditions.checkNotEmpty(phoneNumber)
        val tenantId = firebaseAuth.j
        val app = firebaseAuth.a
        app.checkNotDeleted()
        val zza = zzaco.zza(app.context)
        val verifyRequest = zzagd(phoneNumber, longValue, false, null, tenantId, token, secondToken, zza)
        firebaseAuth.g.javaClass
        val empty = TextUtils.isEmpty(token)
        val callbacks = request.callbacks
        // With no token and no request for direct callbacks, the caller's callbacks are wrapped
        // together with the request; otherwise they are passed on unchanged.
        val wrappedCallbacks =
            if (empty && !request.directCallbacks) VerificationCallbacks(0, request, callbacks) else callbacks
        val activity = request.activity
        val executor = request.executor
        firebaseAuth.e.zza(firebaseAuth.a, verifyRequest, wrappedCallbacks, activity, executor)
    }

    /**
     * A transport failure shows the same no-access error as an unsuccessful HTTP status, using the
     * activity in first and the text in second.
     */
    override fun onFailure(call: Call, iOException: IOException) {
        DeepLinkRouter.showNoAccessError(first as BravoActivity, second as String)
    }

    override fun onResponse(call: Call, response: Response) {
        val inOutcomes = second as String
        val pubId = third as String
        // The use block closes the response on every path, including when navigation or event
        // dispatch throws.
        response.use {
            val successful = response.isSuccessful
            val activity = first as BravoActivity
            if (!successful) {
                DeepLinkRouter.showNoAccessError(activity, inOutcomes)
            } else {
                Analytics.record(pubId)
                // A successful response records the id in third, then opens the page tagged as the
                // interstitial if one exists, passing that id; otherwise it hands the activity a
                // PreviewEvent for the id.
                val interstitial = AppPages.findTaggedPage("dev:page-interstitial")
                if (interstitial != null) {
                    Navigation.openPage(activity, interstitial.target, true, pubId, 2)
                } else {
                    activity.onPreviewAppEvent(PreviewEvent(pubId))
                }
            }
        }
    }

    /**
     * Queues a substitute logging event bound to the logger in second onto the queue in third,
     * which must not be null. logArgument and logObject pass their single value as the argument
     * array, while logMessage, debug and error queue an event with no arguments.
     */
    fun recordEvent(objArr: Array<Any?>?) {
        val queuedEvent = SubstituteLoggingEvent()
        val eventSink = second as SubstituteLogger?
        queuedEvent.logger = eventSink
        queuedEvent.argumentArray = objArr
        (third as LinkedBlockingQueue<SubstituteLoggingEvent>?)!!.add(queuedEvent)
    }
}
