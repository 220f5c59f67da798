/*
 * Wraps one kotlinx Json instance and hands encode and decode calls straight to it.
 */
package json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

// The app's JSON parser.
class JsonFormat {
    /**
     * Unknown keys are skipped and quoting rules are relaxed; a null for a non-null field, or an
     * unknown enum name, takes the property's default.
     */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, string: String): T = json.decodeFromString(deserializer, string)
    fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)
}
