/*
 * Holds the shapes of the config and identity answers. BravoIdentity's id takes any JSON scalar
 * through AnyJson, and ServerTime's timestamp stays null when the field is absent.
 */
package app.api

import app.model.AnyJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// The answer of the config call: HTTP code, the parsed config or the error text.
data class ApiResponse(val code: Int, val config: ConfigEndpoint?, val message: String?)

@Serializable
data class BravoIdentity(@Serializable(AnyJson::class) val id: Any? = null, val email: String? = null)

// The app's secrets from "/config?token=", kept whole as the server sent them.
typealias ConfigEndpoint = JsonObject

// The server clock, in ms.
@Serializable
data class ServerTime(val timestamp: Long? = null)
