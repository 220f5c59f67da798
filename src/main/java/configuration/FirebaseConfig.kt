/*
 * Maps google-services.json onto classes with kotlinx.serialization. Every field is nullable with
 * a null default, so a missing key decodes to null instead of failing. Property names differ from
 * the JSON keys, which the SerialName annotations hold; for example, ServiceConfig.clients reads
 * api_key and ProjectInfo.name reads project_id.
 */
package configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The google-services.json text: the project and its app entries.
@Serializable
data class FirebaseConfig(
    @SerialName("project_info") val appConfig: ProjectInfo? = null,
    @SerialName("client") val clients: List<ServiceConfig>? = null
)

@Serializable
data class ProjectInfo(@SerialName("project_id") val name: String? = null)

// One app entry: its id, API keys and OAuth clients.
@Serializable
data class ServiceConfig(
    @SerialName("client_info") val projectInfo: ClientInfo? = null,
    @SerialName("api_key") val clients: List<ApiKey>? = null,
    @SerialName("oauth_client") val oauthClients: List<OAuthClient>? = null
)

@Serializable
data class ClientInfo(@SerialName("mobilesdk_app_id") val appId: String? = null)

@Serializable
data class ApiKey(@SerialName("current_key") val apiKey: String? = null)

@Serializable
data class OAuthClient(@SerialName("client_id") val clientId: String? = null, @SerialName("client_type") val clientType: Int? = null)
