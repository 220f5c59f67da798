/*
 * Collects helper routines in the companion of an abstract class: builders that stamp User-Agent,
 * device, auth and variable headers onto OkHttp requests; a retrying executor; a merge of bound
 * page data into the app config; ID token checks; a mapping from error code strings to Status
 * values; org.json to map conversion; and argument, index and range checks. Most request paths
 * start from defaultHeaders or appHeaders, which both call userAgent and deviceHeader, before a
 * URL and body are added. Shared mutable state is the companion fields deviceId, nexudusSubdomain
 * and digitalKey, which getSaltoDigitalKey reads and writes. applyBoundResponse also changes the
 * AppConfig and Page objects it is given in place.
 */
package app.utils

import adapters.CallbackAdapter
import analytics.TrackingBatch
import android.location.Location
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import app.deeplink.PreferenceStore as SessionStore
import app.pages.AppPages
import binding.BindingResponse
import callbacks.ResultCallback
import com.tormenix.previewer.BravoApp
import com.google.android.gms.common.api.Status
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import content.UploadUrlResponse
import device.DeviceInfo
import events.CloseEvent
import http.HttpUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import logging.RemoteLog
import metadata.UserMetadata
import metadata.UserMetadataRequest
import model.AppConfig
import model.Page
import app.previewer.utils.PreviewerUtils
import network.RequestBodies
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.pages.PageHelpers
import retry.RetryPolicy
import state.VariableStore
import text.StringUtils
import timber.log.Timber
import variables.Variable

abstract class AppUtils {

    /**
     * Nothing in the companion calls this; subclasses decide when and what it does.
     */
    abstract fun perform()

    companion object {
        // Read only by getSaltoDigitalKey, which puts it in the mobile key query string, so it
        // must be set before that call.
        @JvmField
        var deviceId: String? = null

        // Forms the host name in getSaltoDigitalKey's request URL, so it has to be assigned before
        // that request is built.
        @JvmField
        var nexudusSubdomain: String? = null

        @JvmField
        var previewerEnabled = false

        // Written by getSaltoDigitalKey on every successful response with a body, including with
        // null when the response has no key, so a later failed lookup can clear an earlier key.
        @JvmField
        var digitalKey: String? = null

        // Both flags are ignored outside a vision build, where the bundled app string with the
        // device name is always returned. In a vision build isVisionApp == true wins over
        // everything; otherwise a true isBundledApp or a loaded previewer gives the bundled vision
        // string. Example: a vision build, previewer loaded, userAgent(false, false) yields the
        // bundled vision string.
        @JvmStatic
        fun userAgent(isVisionApp: Boolean?, isBundledApp: Boolean?): String {
            return if (!ResultUtils.isVisionBuild()) {
                "Appmaker Bundled App/2.0.0 (Android ${Build.VERSION.RELEASE}; ${DeviceInfo.deviceName()})"
            } else {
                // Comparing with == true treats null the same as false, so a null flag never
                // selects this branch.
                if (isVisionApp == true) {
                    return "Appmaker Vision/2.0.0 (Android ${Build.VERSION.RELEASE})"
                }
                if (isBundledApp == true || ResultUtils.isPreviewerLoaded()) {
                    "Appmaker Bundled Vision/2.0.0 (Android ${Build.VERSION.RELEASE})"
                } else {
                    "Appmaker Vision/2.0.0 (Android ${Build.VERSION.RELEASE})"
                }
            }
        }

        // Any null along the chain from config to the services list falls back to false, so a null
        // config means no analytics.
        @JvmStatic
        fun AppConfig?.hasAnalyticsService(): Boolean = this?.details?.featureFlags?.services?.contains("analytics")
            ?: false

        /**
         * Check if the app has any entry with deviceClass = tablet
         */
        @JvmStatic
        fun AppConfig?.hasTabletEntry(): Boolean {
            // Entries whose deviceClasses is null never match, because null == true is false.
            val tabletEntry = this?.details?.menu?.entryPages?.firstOrNull { it.deviceClasses?.contains("tablet") == true }
            return tabletEntry != null
        }

        // Reads the current flag on each call rather than caching it.
        @JvmStatic
        fun isPreviewActive(): Boolean = PreviewState.active

        /**
         * Creates a lazy value with the implementation matching the given thread safety mode.
         */
        @JvmStatic
        fun <T> createLazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> = when (mode) {
            // The one-argument lazy is the synchronized form, so this and createSynchronizedLazy
            // build the same kind of value.
            LazyThreadSafetyMode.SYNCHRONIZED -> lazy(initializer)
            // May run the initializer more than once under contention, but only one result is
            // kept.
            LazyThreadSafetyMode.PUBLICATION -> lazy(LazyThreadSafetyMode.PUBLICATION, initializer)
            // Has no locking, so it must be touched from a single thread only.
            LazyThreadSafetyMode.NONE -> lazy(LazyThreadSafetyMode.NONE, initializer)
        }

        // Same as createLazy with SYNCHRONIZED; kept as a shorter call for that case.
        @JvmStatic
        fun <T> createSynchronizedLazy(initializer: () -> T): Lazy<T> = lazy(initializer)

        /**
         * Merges the binding response into the app config and the page it belongs to.
         */
        @JvmStatic
        fun applyBoundResponse(
            config: AppConfig,
            pageId: String?,
            response: BindingResponse?,
            usePreviewLayers: Boolean,
            isVisionDebug: Boolean?,
        ): Page? {
            // A null response leaves config and pages untouched and returns null.
            if (response != null) {
                val details = config.details
                // Sources are merged only when the config already has a list; with a null list the
                // response sources are dropped rather than adopted.
                if (details?.dataSources != null) {
                    // Old entries go first so that toSet keeps them ahead of new ones: [a, b] plus
                    // [b, c] becomes [a, b, c], since Kotlin's toSet keeps first occurrences in
                    // order and drops later duplicates by equals.
                    val list = ArrayList<Any?>()
                    list.addAll(details.dataSources!!)
                    val sources = response.sources
                    if (sources != null) {
                        list.addAll(sources)
                        details.dataSources = list.toSet().toList()
                    }
                }
                // Same merge and de-duplication as the sources above, but the result is stored as
                // a mutable list.
                if (details?.dataItems != null) {
                    val list = ArrayList<Any?>()
                    list.addAll(details.dataItems!!)
                    val items = response.items
                    if (items != null) {
                        list.addAll(items)
                        details.dataItems = list.toSet().toList().toMutableList()
                    }
                }
                val data = response.data
                if (data?.id != null) {
                    // A page id that starts with http is looked up as given; otherwise the id
                    // carried in the response data is used.
                    val page = if (pageId != null && pageId.startsWith("http")) {
                        AppPages.findPage(pageId)
                    } else {
                        AppPages.findPage(data.id)
                    }
                    // The fields below are replaced only when the response supplies a value, so a
                    // missing header or footer keeps the page's earlier one.
                    if (page != null) {
                        val headerGroup = data.headerGroup
                        if (headerGroup != null) {
                            page.headerGroup = headerGroup
                        }
                        val footerGroup = data.footerGroup
                        if (footerGroup != null) {
                            page.footerGroup = footerGroup
                        }
                        val components = data.components
                        if (components != null) {
                            page.components = components
                        }
                        val actions = data.actions
                        if (actions != null) {
                            page.actions = actions
                        }
                        // Unlike the fields above, layers are assigned even when null, so the
                        // chosen slot is cleared when the response has none; the flag decides
                        // whether the preview or the normal slot is written.
                        val layers = data.layers
                        if (usePreviewLayers) {
                            page.previewLayers = layers
                        } else {
                            page.layers = layers
                        }
                        val title = data.title
                        if (title != null) {
                            page.title = title
                        }
                        // Metadata and content are likewise replaced without a null check.
                        page.metadata = response.metadata
                        page.content = data.content
                        // Only the first bound response sets the source URL; later ones keep it.
                        if (page.sourceUrl == null) {
                            page.sourceUrl = pageId
                        }
                        // Only an explicit false persists through PreviewerUtils; true and null
                        // both set the in-memory config instead.
                        if (isVisionDebug == false) {
                            PreviewerUtils.storeConfig(config, null)
                        } else {
                            BravoApp.config = config
                        }
                        // The page is returned only after the config has been stored or assigned,
                        // so callers see a config that already includes the merged data.
                        return page
                    }
                    // Reached when neither lookup finds a page; the merged sources and items have
                    // still been written into config.details.
                    Timber.d("Page is null in boundJsonResponse. PageId = %s, boundJsonResponse.data.id = %s", pageId, data.id)
                }
            }
            return null
        }

        @JvmStatic
        fun buildTrackingBatchRequest(events: ArrayList<*>): Request {
            // The whole event list goes out as one JSON body; no Authorization header is added
            // here, unlike defaultHeaders.
            val batch = TrackingBatch(events)
            val builder = Request.Builder()
            builder.header("Content-Type", "application/json")
            builder.header("User-Agent", userAgent(false, false))
            // The app id is read at build time, so a request built before the app id is known
            // carries whatever AppPages.appId returns then.
            builder.url("https://analytics.appbuilder.example/v1/tracking/" + AppPages.appId() + "/batch")
            builder.post(jsonBody(PreviewerUtils.json().encodeToString(TrackingBatch.serializer(), batch)))
            return builder.build()
        }

        @JvmStatic
        fun readLines(reader: BufferedReader): ArrayList<String> {
            // The reader is closed when use ends, even if reading throws; an empty stream gives an
            // empty list.
            val list = ArrayList<String>()
            reader.use { r ->
                r.lineSequence().forEach { list.add(it) }
            }
            return list
        }

        // Reads until read returns a negative count, in chunks of up to 8192 chars; the reader is
        // left open and closing it is up to the caller.
        @JvmStatic
        fun readText(reader: Reader): String {
            val writer = StringWriter()
            val buffer = CharArray(8192)
            var read = reader.read(buffer)
            while (read >= 0) {
                writer.write(buffer, 0, read)
                read = reader.read(buffer)
            }
            return writer.toString()
        }

        @JvmStatic
        fun getRequest(url: String, isVisionApp: Boolean? = false, isBundledApp: Boolean? = false): Request {
            val builder = Request.Builder()
            builder.header("User-Agent", userAgent(isVisionApp, isBundledApp))
            builder.url(url)
            return builder.build()
        }

        // Swaps first and last and negates the step. For 1..9 step 3, last is 7, so the result
        // runs 7, 4, 1.
        @JvmStatic
        fun IntProgression.reversed(): IntProgression = IntProgression.fromClosedRange(last, first, -step)

        @JvmStatic
        fun IntProgression.step(stepSize: Int): IntProgression {
            if (stepSize <= 0) {
                throw IllegalArgumentException("Step must be positive, was: $stepSize.")
            }
            return IntProgression.fromClosedRange(first, last, if (this.step <= 0) -stepSize else stepSize)
        }

        @JvmStatic
        fun jsonBody(json: String): RequestBody {
            return RequestBodies.create(json, HttpUtils.mediaType("application/json; charset=utf-8"))
        }

        // Keeps key order through LinkedHashMap and converts nested objects and arrays
        // recursively.
        @JvmStatic
        @Throws(JSONException::class)
        fun JSONObject.toMap(): LinkedHashMap<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Values of any other type, including JSONObject.NULL and numbers such as Long,
                // match no branch, so their keys are left out of the map.
                when (val value = get(key)) {
                    is String, is Int, is Double, is Boolean -> map[key] = value
                    is JSONObject -> map[key] = value.toMap()
                    is JSONArray -> map[key] = value.toArray()
                }
            }
            return map
        }

        @JvmStatic
        fun JSONArray.toArray(): Array<Any?> {
            val list = ArrayList<Any?>()
            for (index in 0 until length()) {
                when (val value = get(index)) {
                    is String, is Int, is Double, is Boolean -> list.add(value)
                    is JSONObject -> list.add(value.toMap())
                    is JSONArray -> list.add(value.toArray())
                }
            }
            return list.toTypedArray()
        }

        @JvmStatic
        fun until(from: Int, to: Int): IntRange {
            if (to <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            return IntRange(from, to - 1)
        }

        /**
         * Validates the signature and the claims of an ID token against the given options.
         */
        @JvmStatic
        fun verifyIdToken(token: com.auth0.android.request.internal.e, options: D2.s_2) {
            // With no verifier in options the method throws before any claim is read.
            val verifier = options.c as a0.a_2?
            if (verifier != null) {
                val algorithms = verifier.a
                val algorithm = token.d
                // The none algorithm is rejected even if the allowed list contains it; the message
                // lists the one expected algorithm or all of them.
                if (!algorithms.contains(algorithm) || "none".equals(algorithm, ignoreCase = true)) {
                    val message = if (algorithms.size == 1) {
                        "Signature algorithm of \"$algorithm\" is not supported. Expected the ID token to be signed with ${algorithms[0]}."
                    } else {
                        "Signature algorithm of \"$algorithm\" is not supported. Expected the ID token to be signed with any of $algorithms."
                    }
                    throw a0.o_2(message)
                }
                val signature = verifier.b
                val parts = token.c
                // The signed content is the first two token parts joined by a dot, encoded as
                // UTF-8; the third part holds the URL-safe Base64 signature.
                val content = (parts[0] + "." + parts[1]).toByteArray(StandardCharsets.UTF_8)
                var valid = false
                try {
                    val signatureBytes = Base64.decode(parts[2], Base64.URL_SAFE or Base64.NO_WRAP)
                    signature.update(content)
                    valid = signature.verify(signatureBytes)
                } catch (e: Exception) {
                    // A signature that cannot be decoded or checked counts as invalid
                }
                // A decoding error, a verify error and a false result all end here with the same
                // exception.
                if (!valid) {
                    throw a0.r_2("Invalid ID token signature.")
                }
            } else {
                throw a0.D_2("Signature Verifier should not be null")
            }
            // Claims are checked in a fixed order, issuer, subject, audience, expiry, issued-at,
            // nonce, organization, authorized party, auth time, so the first failing claim decides
            // which exception the caller sees.
            val issuer = token.g
            if (TextUtils.isEmpty(issuer)) {
                throw a0.t_2("Issuer (iss) claim must be a string present in the ID token")
            }
            val expectedIssuer = options.d as String
            if (issuer != expectedIssuer) {
                throw a0.s_2("Issuer (iss) claim mismatch in the ID token, expected \"$expectedIssuer\", found \"$issuer\"")
            }
            if (TextUtils.isEmpty(token.f)) {
                throw a0.E_2("Subject (sub) claim must be a string present in the ID token")
            }
            // The audience is handled as a list: any one entry equal to the expected value passes.
            val audience = token.o
            if (audience.isEmpty()) {
                throw a0.c("Audience (aud) claim must be a string or array of strings present in the ID token")
            }
            val expectedAudience = options.b as String
            if (!audience.contains(expectedAudience)) {
                throw a0.b_2("Audience (aud) claim mismatch in the ID token; expected \"$expectedAudience\" but was not one of \"$audience\"")
            }
            val calendar = Calendar.getInstance()
            // A time supplied in options replaces the clock, which lets the expiry and max-age
            // checks use a fixed now.
            val now = (options.o as Date?) ?: calendar.time
            val expiresAt = token.l
                ?: throw a0.m("Expiration Time (exp) claim must be a number present in the ID token")
            // Expiry gets 60 seconds of leeway: for exp at 1000 s, now at 1059 s passes and 1061 s
            // throws.
            calendar.time = expiresAt
            calendar.add(Calendar.SECOND, 60)
            val expiresWithLeeway = calendar.time
            if (now.after(expiresWithLeeway)) {
                throw a0.p(
                    "Expiration Time (exp) claim error in the ID token; current time (${now.time / 1000}) is after expiration time (${expiresWithLeeway.time / 1000})",
                )
            }
            // Only presence of issued-at is checked; its value is not compared with now.
            if (token.k == null) {
                throw a0.n_2("Issued At (iat) claim must be a number present in the ID token")
            }
            // The nonce is checked only when options carries one; a token nonce with no expected
            // value is ignored.
            val expectedNonce = options.f as String?
            if (expectedNonce != null) {
                val nonce = token.h
                if (TextUtils.isEmpty(nonce)) {
                    throw a0.w_2("Nonce (nonce) claim must be a string present in the ID token")
                }
                if (expectedNonce != nonce) {
                    throw a0.v_2("Nonce (nonce) claim mismatch in the ID token; expected \"$expectedNonce\", found \"$nonce\"")
                }
            }
            val organization = options.e as String?
            if (organization != null) {
                // An org_ prefix marks an organization id, compared exactly; any other value is a
                // name, lowercased with Locale.ROOT before comparing, while the token's name is
                // compared as it is.
                if (organization.startsWith("org_")) {
                    val organizationId = token.i
                    if (TextUtils.isEmpty(organizationId)) {
                        throw a0.z_2("Organization Id (org_id) claim must be a string present in the ID token")
                    }
                    if (organization != organizationId) {
                        throw a0.y_2("Organization Id (org_id) claim mismatch in the ID token; expected \"$organization\", found \"$organizationId\"")
                    }
                } else {
                    val organizationName = token.j
                    if (TextUtils.isEmpty(organizationName)) {
                        throw a0.B_2("Organization Name (org_name) claim must be a string present in the ID token")
                    }
                    val expectedName = organization.lowercase(Locale.ROOT)
                    if (expectedName != organizationName) {
                        throw a0.A_2("Organization Name (org_name) claim mismatch in the ID token; expected \"$organization\", found \"$organizationName\"")
                    }
                }
            }
            // The authorized party is required only for multi-value audiences and must equal the
            // expected audience.
            if (audience.size > 1) {
                val authorizedParty = token.m
                if (TextUtils.isEmpty(authorizedParty)) {
                    throw a0.g_2("Authorized Party (azp) claim must be a string present in the ID token when Audience (aud) claim has multiple values")
                }
                if (expectedAudience != authorizedParty) {
                    throw a0.f("Authorized Party (azp) claim mismatch in the ID token; expected \"$expectedAudience\", found \"$authorizedParty\"")
                }
            }
            // When a max age is set the auth time must exist, and the limit is auth time plus max
            // age plus 60 seconds: auth at 1000 s with max age 300 fails once now passes 1360 s.
            if (options.n as Int? != null) {
                val authenticationTime = token.n
                    ?: throw a0.e("Authentication Time (auth_time) claim must be a number present in the ID token when Max Age (max_age) is specified")
                calendar.time = authenticationTime
                val maxAge = options.n as Int?
                calendar.add(Calendar.SECOND, maxAge!!)
                calendar.add(Calendar.SECOND, 60)
                val lastAuthWithLeeway = calendar.time
                if (now.after(lastAuthWithLeeway)) {
                    throw a0.d_2(
                        "Authentication Time (auth_time) claim in the ID token indicates that too much time has passed since the last end-user authentication. Current time (${now.time / 1000}) is after last auth at (${lastAuthWithLeeway.time / 1000})",
                    )
                }
            }
        }

        @JvmStatic
        fun toStatus(errorMessage: String?): Status {
            if (TextUtils.isEmpty(errorMessage)) {
                return Status(17499, null, null)
            }
            val parts = errorMessage!!.split(":", limit = 2).toTypedArray()
            parts[0] = parts[0].trim { it <= ' ' }
            if (parts.size > 1) {
                parts[1] = parts[1].trim { it <= ' ' }
            }
            val list = parts.asList()
            // Without a colon the whole trimmed string is the code and the message is null.
            if (list.size > 1) {
                return toStatus(list[0], list[1])
            }
            return toStatus(list[0], null)
        }

        @JvmStatic
        fun toStatus(code: String, message: String?): Status {
            // Several codes can share a number, such as USER_NOT_FOUND and EMAIL_NOT_FOUND; any
            // code not listed falls to 17499, which the check below treats specially.
            val statusCode = when (code) {
                "USER_CANCELLED" -> 18001
                "INVALID_RECIPIENT_EMAIL" -> 17033
                "WEB_CONTEXT_ALREADY_PRESENTED" -> 17057
                "INTERNAL_SUCCESS_SIGN_OUT" -> 17091
                "INVALID_IDP_RESPONSE", "INVALID_LOGIN_CREDENTIALS", "INVALID_PENDING_TOKEN" -> 17004
                "DYNAMIC_LINK_NOT_ACTIVATED" -> 17068
                "QUOTA_EXCEEDED" -> 17052
                "WEB_NETWORK_REQUEST_FAILED" -> 17061
                "INVALID_RECAPTCHA_VERSION" -> 17206
                "RECAPTCHA_NOT_ENABLED" -> 17200
                "EXPIRED_OOB_CODE" -> 17029
                "UNAUTHORIZED_DOMAIN" -> 17038
                "INVALID_OOB_CODE" -> 17030
                "MISSING_EMAIL" -> 17034
                "INVALID_CODE" -> 17044
                "TOKEN_EXPIRED" -> 17021
                "INVALID_TENANT_ID" -> 17079
                "ALTERNATE_CLIENT_IDENTIFIER_REQUIRED" -> 18002
                "INVALID_SESSION_INFO" -> 17046
                "SECOND_FACTOR_EXISTS" -> 17087
                "INVALID_EMAIL", "INVALID_IDENTIFIER" -> 17008
                "ADMIN_ONLY_OPERATION" -> 17085
                "MISSING_OR_INVALID_NONCE" -> 17094
                "INVALID_CERT_HASH" -> 17064
                "NO_SUCH_PROVIDER" -> 17016
                "MFA_ENROLLMENT_NOT_FOUND" -> 17084
                "MISSING_PASSWORD" -> 17035
                "CREDENTIAL_TOO_OLD_LOGIN_AGAIN" -> 17014
                "TIMEOUT", "<<Network Error>>" -> 17020
                "INVALID_REQ_TYPE" -> 17207
                "INVALID_RECAPTCHA_ACTION" -> 17203
                "OPERATION_NOT_ALLOWED", "PASSWORD_LOGIN_DISABLED" -> 17006
                "WEB_INTERNAL_ERROR" -> 17062
                "SECOND_FACTOR_LIMIT_EXCEEDED" -> 17088
                "MISSING_MFA_ENROLLMENT_ID" -> 17082
                "USER_NOT_FOUND", "EMAIL_NOT_FOUND" -> 17011
                "CAPTCHA_CHECK_FAILED" -> 17056
                "WEAK_PASSWORD" -> 17026
                "UNSUPPORTED_FIRST_FACTOR" -> 17089
                "INVALID_SENDER" -> 17032
                "MISSING_PHONE_NUMBER" -> 17041
                "INVALID_DYNAMIC_LINK_DOMAIN" -> 17074
                "MISSING_MFA_PENDING_CREDENTIAL" -> 17081
                "UNSUPPORTED_PASSTHROUGH_OPERATION" -> 17095
                "EMAIL_EXISTS" -> 17007
                "INVALID_ID_TOKEN" -> 17017
                "WEB_STORAGE_UNSUPPORTED" -> 17065
                "MISSING_CLIENT_TYPE" -> 17204
                "MISSING_RECAPTCHA_VERSION" -> 17205
                "UNVERIFIED_EMAIL" -> 17086
                "REJECTED_CREDENTIAL" -> 17075
                "INVALID_MFA_PENDING_CREDENTIAL" -> 17083
                "INVALID_VERIFICATION_PROOF" -> 17049
                "INVALID_PROVIDER_ID" -> 17071
                "CREDENTIAL_MISMATCH" -> 17002
                "WEB_CONTEXT_CANCELED" -> 17058
                "REQUIRES_SECOND_FACTOR_AUTH" -> 17078
                "MISSING_CLIENT_IDENTIFIER" -> 17093
                "INVALID_MESSAGE_PAYLOAD" -> 17031
                "RESET_PASSWORD_EXCEED_LIMIT", "TOO_MANY_ATTEMPTS_TRY_LATER" -> 17010
                "INVALID_CUSTOM_TOKEN" -> 17000
                "INVALID_PASSWORD" -> 17009
                "INVALID_RECAPTCHA_TOKEN" -> 17202
                "SESSION_EXPIRED" -> 17051
                "MISSING_CODE" -> 17043
                "FEDERATED_USER_ID_ALREADY_LINKED" -> 17025
                "MISSING_RECAPTCHA_TOKEN" -> 17201
                "USER_DISABLED" -> 17005
                "INVALID_PHONE_NUMBER" -> 17042
                "INVALID_APP_CREDENTIAL" -> 17028
                "MISSING_CONTINUE_URI" -> 17040
                "MISSING_SESSION_INFO" -> 17045
                "EMAIL_CHANGE_NEEDS_VERIFICATION" -> 17090
                "UNSUPPORTED_TENANT_OPERATION" -> 17073
                else -> 17499
            }
            // For an unknown code the code text is kept in the message, joined to any detail by a
            // colon with no space: "FOO" with "x" gives "FOO:x", since the status number alone
            // cannot tell unknown codes apart.
            if (statusCode == 17499) {
                if (message != null) {
                    return Status(statusCode, "$code:$message", null)
                }
                return Status(statusCode, code, null)
            }
            // For a known code only the detail is kept, because the number already identifies the
            // code.
            return Status(statusCode, message, null)
        }

        @JvmStatic
        fun scopedAppId(): String {
            // The sanitized user identifier is put in front of the app id with no separator.
            val identifier = BravoApp.userIdentifier
            return "${if (identifier != null) StringUtils.sanitize(identifier) else null}${AppPages.appId()}"
        }

        @JvmStatic
        fun badPositionIndex(index: Int, size: Int, desc: String): String {
            // Only builds the message; the check methods below decide whether it is thrown. A
            // negative index is reported before size is looked at.
            if (index < 0) {
                return ResultUtils.lenientFormat("%s (%s) must not be negative", desc, index)
            }
            // A negative size is a caller error and throws here rather than being put in a
            // message.
            if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            }
            return ResultUtils.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size)
        }

        @JvmStatic
        fun buildSerialDescriptor(
            serialName: String,
            kind: kotlinx.serialization.descriptors.SerialKind,
            typeParameters: Array<SerialDescriptor>,
            builder: (G5.a_2) -> Unit,
        ): G5.f {
            // Blank names, such as a string of spaces, are rejected before the builder lambda
            // runs.
            if (serialName.isBlank()) {
                throw IllegalArgumentException("Blank serial names are prohibited")
            }
            if (kind == StructureKind.CLASS) {
                throw IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead")
            }
            // The lambda fills the builder first; the element count passed on is read from the
            // builder afterwards, so the two steps cannot be swapped.
            val descriptorBuilder = G5.a_2(serialName)
            builder.invoke(descriptorBuilder)
            return G5.f(serialName, kind, descriptorBuilder.b.size, typeParameters.toList(), descriptorBuilder)
        }

        @JvmStatic
        fun checkArgument(expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            // Valid element indexes are 0 until size, so index == size fails: index 3 with size 3
            // gives "index (3) must be less than size (3)".
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                }
                message = ResultUtils.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = ResultUtils.lenientFormat("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        @JvmStatic
        fun checkNotNullFromProvides(instance: Any?) {
            if (instance == null) {
                throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
            }
        }

        @JvmStatic
        fun checkNotNull(reference: Any?, errorMessage: Any?) {
            if (reference == null) {
                throw NullPointerException(errorMessage.toString())
            }
        }

        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(badPositionIndex(index, size, "index"))
            }
        }

        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            // The message names the first bad bound: start -1 is blamed on start; start 2, end 9,
            // size 5 on end; start 2, end 1, size 5 gives the end-before-start message.
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start >= 0 && start <= size) {
                        if (end >= 0 && end <= size) {
                            ResultUtils.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                        } else {
                            badPositionIndex(end, size, "end index")
                        }
                    } else {
                        badPositionIndex(start, size, "start index")
                    },
                )
            }
        }

        @JvmStatic
        fun checkState(expression: Boolean, errorMessage: Any?) {
            if (!expression) {
                throw IllegalStateException(errorMessage.toString())
            }
        }

        @JvmStatic
        fun coerceAtLeast(value: Float, minimumValue: Float): Float {
            return if (value < minimumValue) minimumValue else value
        }

        @JvmStatic
        fun coerceAtMost(value: Float, maximumValue: Float): Float {
            return if (value > maximumValue) maximumValue else value
        }

        @JvmStatic
        fun coerceIn(value: Double, minimumValue: Double, maximumValue: Double): Double {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }
            if (value < minimumValue) {
                return minimumValue
            }
            if (value > maximumValue) {
                return maximumValue
            }
            return value
        }

        @JvmStatic
        fun coerceIn(value: Float, minimumValue: Float, maximumValue: Float): Float {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }
            if (value < minimumValue) {
                return minimumValue
            }
            if (value > maximumValue) {
                return maximumValue
            }
            return value
        }

        @JvmStatic
        fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }
            if (value < minimumValue) {
                return minimumValue
            }
            if (value > maximumValue) {
                return maximumValue
            }
            return value
        }

        @JvmStatic
        fun coerceIn(value: Long, minimumValue: Long, maximumValue: Long): Long {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }
            if (value < minimumValue) {
                return minimumValue
            }
            if (value > maximumValue) {
                return maximumValue
            }
            return value
        }

        @JvmStatic
        fun <T : Comparable<T>> coerceIn(value: T, range: ClosedRange<T>): T {
            @Suppress("UNCHECKED_CAST")
            val floatingRange = range as ClosedFloatingPointRange<T>
            if (floatingRange.isEmpty()) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: $range.")
            }
            var result = value
            val start = floatingRange.start
            // Clamps only when value is strictly below start by the range's own order, so NaN,
            // which is neither below nor above, is returned unchanged.
            if (floatingRange.lessThanOrEquals(result, start) && !floatingRange.lessThanOrEquals(start, result)) {
                result = start
            } else {
                val end = floatingRange.endInclusive
                if (floatingRange.lessThanOrEquals(end, result) && !floatingRange.lessThanOrEquals(result, end)) {
                    result = end
                }
            }
            return result
        }

        @JvmStatic
        fun updateUserMetadata(timestamp: Long, callback: ResultCallback) {
            val client = PreviewerUtils.httpClient()
            val json = PreviewerUtils.json()
            val metadataRequest = UserMetadataRequest(UserMetadata(DeviceInfo.deviceId(), timestamp))
            val body = jsonBody(json.encodeToString(UserMetadataRequest.serializer(), metadataRequest))
            // Starts from defaultHeaders, so the bearer token and device header are included;
            // setting User-Agent again replaces the value already there.
            val builder = defaultHeaders()
            builder.header("User-Agent", userAgent(false, false))
            builder.url("https://apps-service.appbuilder.example/apps/" + AppPages.appId() + "/user_metadata")
            // A PUT, so repeated calls replace the stored metadata rather than adding to it.
            builder.method("PUT", body)
            FirebasePerfOkHttpClient.enqueue(client.newCall(builder.build()), CallbackAdapter(callback, 19))
        }

        /**
         * Executes the call up to [maxRetries] times, waiting 2^attempt seconds between attempts.
         * Returns the first successful response, or the last one received.
         */
        @JvmStatic
        suspend fun executeWithRetry(call: Call, maxRetries: Int): Response? {
            // With maxRetries at zero or below the loop never runs and null is returned without
            // any request.
            var response: Response? = null
            var currentAttempt = 0

            while (currentAttempt < maxRetries) {
                try {
                    val current = withContext(Dispatchers.IO) {
                        // An OkHttp call runs only once, so later attempts run a clone; the
                        // network work is moved to the IO dispatcher.
                        FirebasePerfOkHttpClient.execute(if (call.isExecuted()) call.clone() else call)
                    }
                    // Keeps the latest failed response, so the caller gets the last one received
                    // rather than the first; the one it replaces is closed.
                    response?.close()
                    response = current

                    // A successful response is returned open; the caller must close it.
                    if (current.isSuccessful) {
                        return current
                    }

                    val code = current.code
                    // Only retryable codes are logged; every failed code is retried until the
                    // attempts run out.
                    if (RetryPolicy.retryableCodes.contains(code)) {
                        RemoteLog.getInstance().log(
                            "Retrying in executeWithRetry: $maxRetries. Previewer Loaded: ${ResultUtils.isPreviewerLoaded()}. App loaded in vision: ${AppPages.appId()}. Response Error Code: $code" + "Response Message: ${HttpUtils.bodyText(current)}",
                            null,
                        )
                    }
                } catch (e: IOException) {
                    // Only IOException is caught; other exceptions end the loop and reach the
                    // caller.
                    Timber.e("Exception in executeWithRetry: %s", e.localizedMessage)
                }
                // The wait follows every failed attempt, the last one included: three failing
                // attempts wait 2, 4 and 8 seconds, 14 in all, before the last response is
                // returned.
                currentAttempt++
                delay((2.0.pow(currentAttempt) * 1000).toLong())
            }

            // May be a failed response that is still open, or null if every attempt threw; the
            // caller must close a non-null result.
            return response
        }

        @JvmStatic
        fun keepTabletEntries(config: AppConfig?) {
            val menu = config?.details?.menu
            if (menu != null) {
                menu.pages = menu.pages?.filter { it.deviceClasses?.contains("tablet") == true }?.toMutableList()
            }
            val entryMenu = config?.details?.menu
            if (entryMenu != null) {
                entryMenu.entryPages = entryMenu.entryPages?.filter { it.deviceClasses?.contains("tablet") == true }?.toMutableList()
            }
        }

        @JvmStatic
        fun deviceHeader(location: Location?): String {
            return if (location != null) {
                val id = DeviceInfo.deviceId()
                val language = Locale.getDefault().language
                val latitude = location.latitude
                val longitude = location.longitude
                "id=$id, lang=$language, platform=android, latitude=$latitude, longitude=$longitude"
            } else {
                "id=${DeviceInfo.deviceId()}, lang=${Locale.getDefault().language}, platform=android"
            }
        }

        @JvmStatic
        fun getSaltoDigitalKey(shouldTriggerEvent: Boolean) {
            val builder = Request.Builder()
            // Uses the stored app OAuth token, not the bearer token read by defaultHeaders.
            builder.header("Authorization", "Bearer " + SessionStore.getString(PageHelpers.storageKey("app_oauth_token")))
            builder.url("https://" + nexudusSubdomain + ".spaces.nexudus.com/en/integrations/salto2/getMobileKey?deviceId=" + deviceId)
            val request = builder.build()
            Timber.d("SALTO-LOGS >>> Calling to getMobileKey...")
            val response = FirebasePerfOkHttpClient.execute(PreviewerUtils.httpClient().newCall(request))
            if (response.isSuccessful) {
                Timber.d("Devices Success")
                val body = response.body
                val responseBody: String? = if (body != null) body.string() else null
                if (responseBody != null) {
                    Timber.d("getMobileKeyResponseAsString received")
                    // The key is read from the MKey field of the JSON body.
                    val key = StringUtils.jsonValue(responseBody, "MKey")
                    digitalKey = key
                    if (key != null) {
                        Timber.d("SALTO-LOGS >>> getMobileKey returned a digitalKey")
                        // Only a non-null key is stored; a null result leaves the stored value as
                        // it was while the field itself is cleared.
                        SessionStore.putString("salto_digital_key", digitalKey!!)
                    } else {
                        Timber.e("SALTO-LOGS >>> digitalKey is NULL")
                    }
                    // The close event is posted whenever a body was read, whether or not a key was
                    // found.
                    if (shouldTriggerEvent) {
                        Timber.d("SALTO-LOGS >>> CloseEvent triggered")
                        EventBus.getDefault().post(CloseEvent(true))
                    }
                }
            } else {
                // Failed responses are only logged; digitalKey keeps its earlier value.
                Timber.d("SALTO-LOGS >>> getMobileKey Not Success: %s", HttpUtils.bodyText(response))
            }
        }

        @JvmStatic
        fun defaultHeaders(): Request.Builder {
            val builder: Request.Builder
            // Authorization is added only when the bearer token has text, so requests without a
            // login go out with no auth header.
            if (StringUtils.hasText(PageHelpers.bearerToken())) {
                builder = Request.Builder()
                builder.header("Authorization", "Bearer " + PageHelpers.bearerToken())
            } else {
                builder = Request.Builder()
            }
            builder.header("User-Agent", userAgent(false, false))
            // Passes no location, so these requests never include coordinates.
            builder.header("X-App-Device", deviceHeader(null))
            return builder
        }

        @JvmStatic
        fun appHeaders(location: Location? = null, pageUrl: String? = null): Request.Builder {
            val builder: Request.Builder
            // Picks one X-App-Authorization source in order: the bearer token when the previewer
            // is loaded, then the stored app OAuth token, then a stored access token when the
            // previewer is not loaded.
            if (ResultUtils.isPreviewerLoaded() && StringUtils.hasText(PageHelpers.bearerToken())) {
                builder = Request.Builder()
                builder.header("X-App-Authorization", "Bearer " + PageHelpers.bearerToken())
            } else if (PageHelpers.hasAppOauthToken()) {
                builder = Request.Builder()
                builder.header("X-App-Authorization", SessionStore.getString(PageHelpers.storageKey("app_oauth_token")).toString())
            } else if (!ResultUtils.isPreviewerLoaded() && StringUtils.hasText(PageHelpers.getStoredString("access_token"))) {
                builder = Request.Builder()
                builder.header("X-App-Authorization", SessionStore.getString(PageHelpers.storageKey("access_token")).toString())
            } else {
                val entitlements = BravoApp.entitlements
                // With no token, customer info is sent instead, unless both lists are empty:
                // entitlements [pro] and products [a, b] give "entitlements=pro,products=a|b".
                if (entitlements.isEmpty() && BravoApp.products.isEmpty()) {
                    builder = Request.Builder()
                } else {
                    builder = Request.Builder()
                    builder.header(
                        "X-App-CustomerInfo",
                        "entitlements=" + entitlements.joinToString("|") + ",products=" + BravoApp.products.joinToString("|"),
                    )
                }
            }
            // The identity token is sent only outside the previewer and only when it has text.
            if (!ResultUtils.isPreviewerLoaded()) {
                if (StringUtils.hasText(SessionStore.getString(PageHelpers.storageKey("bravo_id_token")))) {
                    builder.header("X-App-Identity", SessionStore.getString(PageHelpers.storageKey("bravo_id_token")).toString())
                }
            }
            builder.header("User-Agent", userAgent(false, false))
            // An explicit location wins over the last known one.
            builder.header("X-App-Device", deviceHeader(location ?: BravoApp.lastLocation))
            val variables = VariableStore.all()
            var encodedVariables: String? = null
            if (!variables.isEmpty()) {
                // A page URL is reduced to its page id first; other values are looked up as given.
                val page = AppPages.findPage(
                    if (pageUrl != null && pageUrl.contains("http")) StringUtils.pageIdFromUrl(pageUrl) else pageUrl,
                )
                val references = page?.variables
                if (references != null && !references.isEmpty()) {
                    val matched = ArrayList<Variable>()
                    // Only variables the page refers to are sent, matched by name with the first
                    // stored match winning; references with no stored value are skipped.
                    for (reference in references) {
                        val variable = variables.firstOrNull { it.name == reference.name }
                        if (variable != null) {
                            matched.add(variable)
                        }
                    }
                    // Duplicate names collapse to one key, the last one kept.
                    val map = matched.associate { it.name to it.value }
                    Timber.d("Variables to send: %s", map)
                    encodedVariables = StringUtils.encode(PreviewerUtils.json().encodeToString(MapSerializer(String.serializer(), String.serializer().nullable), map))
                }
            }
            // The header is left out when nothing is stored, the page has no references, or the
            // page is not found.
            if (encodedVariables != null) {
                builder.header("X-App-Variables", encodedVariables)
            }
            return builder
        }

        @JvmStatic
        fun uploadMedia(mimeType: String): UploadUrlResponse? {
            val url = "https://upload-api.appbuilder.example/dev/upload?mimetype=$mimeType"
            val client = PreviewerUtils.httpClient()
            val builder = Request.Builder()
            builder.header("User-Agent", userAgent(false, false))
            builder.url(url)
            builder.post(ByteArray(0).toRequestBody())
            val response = FirebasePerfOkHttpClient.execute(client.newCall(builder.build()))
            val responseCode = response.code
            val body = response.body
            val responseBody: String? = if (body != null) body.string() else null
            // Only status 200 is decoded; any other status, even 201, or a missing body gives
            // null, while a body that fails to decode throws.
            return if (responseCode == 200 && responseBody != null) {
                PreviewerUtils.json().decodeFromString(UploadUrlResponse.serializer(), responseBody)
            } else {
                null
            }
        }
    }
}
