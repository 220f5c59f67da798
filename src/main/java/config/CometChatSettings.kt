package config

import kotlinx.serialization.Serializable

typealias ConfigEndpoint = app.api.ConfigEndpoint

@Serializable
class CometChatSettings
