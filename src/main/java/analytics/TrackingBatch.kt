/*
 * Defines the JSON body of a tracking batch. Its events may be of any serializable types, each
 * written with the serializer found for its runtime class.
 */
package analytics

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

@Serializable
class TrackingBatch(@Serializable(with = EventsSerializer::class) val events: ArrayList<*>)

// Each event is written with its own serializer.
object EventsSerializer : KSerializer<ArrayList<*>> {
    private val list = ListSerializer(JsonElement.serializer())
    override val descriptor = list.descriptor

    override fun serialize(encoder: Encoder, value: ArrayList<*>) = encoder.encodeSerializableValue(
        list,
        value.map { Json.encodeToJsonElement(serializer(it!!.javaClass), it) },
    )

    /**
     * Reading back gives plain JsonElements, not the original event types.
     */
    override fun deserialize(decoder: Decoder): ArrayList<*> = ArrayList(decoder.decodeSerializableValue(list))
}
