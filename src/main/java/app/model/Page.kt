/*
 * Defines the kotlinx serialization model of an app's pages: Page with its components, link trees,
 * transitions, scopes and display options, plus AnyJson for fields whose JSON type varies. Every
 * property has a default, so absent fields decode without error and stay null, false or empty.
 * Several Page fields are stored under other JSON names through SerialName and read back through
 * short getters. PageComponent and Link nest themselves, so groups of components and link trees of
 * any depth decode in one pass.
 */
package app.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*
import model.Marker

// A JSON value as a plain Kotlin value: String, Boolean, Long, Double, null, or the JsonElement itself.
object AnyJson : KSerializer<Any?> {
    /**
     * Reuses JsonElement's descriptor, so this serializer only works with a JSON encoder or
     * decoder.
     */
    override val descriptor = JsonElement.serializer().descriptor
    /**
     * Decodes into a JsonElement first, then maps it by its kind.
     */
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): Any? =
        when (val e = JsonElement.serializer().deserialize(decoder)) {
            is JsonNull -> null
            is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
            else -> e
        }
    /**
     * Writing mirrors reading for JSON elements, booleans, numbers and null; any other value is
     * written as its toString text and reads back as a String.
     */
    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: Any?) =
        JsonElement.serializer().serialize(encoder, when (value) {
            is JsonElement -> value
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            null -> JsonNull
            else -> JsonPrimitive(value.toString())
        })
}

// A page of the loaded app.
@Serializable
class Page(
    @SerialName("id") var pageId: String = "",
    @SerialName("type") val pageType: String? = null,
    val alias: String? = null,
    val name: String? = null,
    val url: String? = null,
    val target: String? = null,
    val refresh: String? = null,
    val state: String? = null,
    val status: String? = null,
    val scope: String? = null,
    val showIntroMode: String? = null,
    val locationPurpose: String? = null,
    val visibilityFlag: String? = null,
    val tags: List<String>? = null,
    val deviceClasses: List<String>? = null,
    val showMenu: Boolean? = null,
    val bypassGate: Boolean? = null,
    val enabled: Boolean? = null,
    val locked: Boolean = false,
    val required: Boolean = false,
    val isTall: Boolean = false,
    var markedAsHome: Boolean = false,
    var locationRequested: Boolean = false,
    @SerialName("postLogin") @Serializable(AnyJson::class) val postLoginMode: Any? = null,
    @Serializable(AnyJson::class) val image: Any? = null,
    @Serializable(AnyJson::class) val requirements: Any? = null,
    @Serializable(AnyJson::class) val parent: Any? = null,
    var components: List<PageComponent>? = null,
    val groups: List<PageComponent>? = null,
    var headerGroup: PageComponent? = null,
    @SerialName("footer") var footerGroup: PageComponent? = null,
    var actions: JsonElement? = null,
    var layers: JsonElement? = null,
    var previewLayers: JsonElement? = null,
    var metadata: JsonElement? = null,
    var content: JsonElement? = null,
    var title: String? = null,
    var sourceUrl: String? = null,
    val variables: List<Link>? = null,
    val menuLink: Link? = null,
    val extras: Link? = null,
    val transition: Transition? = null,
    val scopeConfig: ScopeConfig? = null,
    val animationInfo: AnimationInfo? = null,
) {
    // The short getters return the same values as the SerialName-mapped properties they read.
    val id get() = pageId
    val type get() = pageType
    val postLogin get() = postLoginMode
    val footer get() = footerGroup
}

// A component of a page; groups hold theirs in items.
@Serializable
class PageComponent(
    val id: String? = null,
    val type: String? = null,
    val source: String? = null,
    @Serializable(AnyJson::class) val image: Any? = null,
    val options: List<String>? = null,
    val items: List<PageComponent>? = null,
)

// A link node: menu items, link targets and their children, page extras.
@Serializable
class Link(
    val pageId: String? = null,
    val name: String? = null,
    val title: String? = null,
    val targetId: String? = null,
    val webUrl: String? = null,
    val item: Link? = null,
    val link: Link? = null,
    val target: Link? = null,
    val details: Link? = null,
    val info: Link? = null,
    val children: List<Link>? = null,
)

/**
 * The type and direction of a page transition; either may be absent.
 */
@Serializable
class Transition(val type: String? = null, val direction: String? = null)

/**
 * Lists of scopes and entitlements, each null when the JSON leaves it out.
 */
@Serializable
class ScopeConfig(val scopes: List<String>? = null, val entitlements: List<String>? = null)

/**
 * Chat and marker data; the chat fields stay as raw JSON.
 */
@Serializable
class AnimationInfo(
    val chatMessages: JsonElement? = null,
    val chatConversations: JsonElement? = null,
    val markers: List<Marker>? = null,
)

// The display options of a page or component.
@Serializable
class ParsedOptions(
    val url: String? = null,
    val title: String? = null,
    val visible: Boolean? = null,
    val closeButton: Boolean? = null,
    val heightPercent: Int? = null,
    val height: Int? = null,
    val items: List<ParsedOptions>? = null,
)
