/*
 * Aliases that let these config types be named from the config package.
 */
package config

import kotlinx.serialization.json.JsonObject

typealias ConfigEndpoint = app.api.ConfigEndpoint

// The chat settings, kept whole as they were stored.
typealias CometChatSettings = JsonObject
