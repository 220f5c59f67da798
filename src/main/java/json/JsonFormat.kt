package json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

// The app's JSON parser; a and b are the short names some callers use.
class JsonFormat {
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, string: String): T = json.decodeFromString(deserializer, string)
    fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)
    fun <T> a(deserializer: DeserializationStrategy<T>, string: String): T = decodeFromString(deserializer, string)
    fun <T> b(serializer: SerializationStrategy<T>, value: T): String = encodeToString(serializer, value)
}
