package binding

import app.model.AnyJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import model.Page

// The binding endpoint's answer: data sources and items to merge into the app, and the bound page.
@Serializable
class BindingResponse(
    val sources: List<@Serializable(AnyJson::class) Any?>? = null,
    val items: List<@Serializable(AnyJson::class) Any?>? = null,
    val metadata: JsonElement? = null,
    val data: Page? = null,
)
