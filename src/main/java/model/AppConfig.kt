/*
 * Nested kotlinx-serializable classes for the app description. Every field defaults to null, so a
 * reply that carries only statusCode and message, or any subset of the sections, still decodes.
 */
package model

import app.model.AnyJson
import app.model.Link
import app.model.PageComponent
import kotlinx.serialization.Serializable

/**
 * These aliases bring the app package's page and API types into model, so this package's names can
 * stand for them.
 */
typealias Page = app.model.Page
typealias ApiResponse = app.api.ApiResponse
typealias BravoIdentity = app.api.BravoIdentity

// The app description that the apps service serves.
@Serializable
class AppConfig(
    val appId: String? = null,
    val statusCode: Int? = null,
    val message: String? = null,
    val details: Details? = null,
    val content: Content? = null,
) {
    /**
     * dataSources and dataItems hold free-form JSON through AnyJson and are var, so they can be
     * replaced after decoding.
     */
    @Serializable
    class Details(
        val menu: Menu? = null,
        val features: Switches? = null,
        val flags: Switches? = null,
        val featureFlags: FeatureFlags? = null,
        val language: Language? = null,
        val fonts: List<Font>? = null,
        var dataSources: List<@Serializable(AnyJson::class) Any?>? = null,
        var dataItems: MutableList<@Serializable(AnyJson::class) Any?>? = null,
    )

    @Serializable
    class Menu(
        val type: String? = null,
        var pages: MutableList<Page>? = null,
        var entryPages: MutableList<Page>? = null,
        val rootPages: List<Page>? = null,
        val components: List<Link>? = null,
    ) {
        /**
         * Returns the pages list itself, so any change made through screens also shows in pages.
         */
        val screens get() = pages
    }

    /**
     * Both features and flags use this class; a switch that the JSON leaves out stays null rather
     * than false.
     */
    @Serializable
    class Switches(val enabled: Boolean? = null, val visible: Boolean? = null, val required: Boolean? = null)

    @Serializable
    class FeatureFlags(val services: List<String>? = null)

    @Serializable
    class Language(val tag: String? = null)

    @Serializable
    class Font(val url: String? = null)

    @Serializable
    class Content(val navigation: Navigation? = null, val screens: List<Page>? = null, val resources: List<PageComponent>? = null)

    @Serializable
    class Navigation(val pages: List<Page>? = null)
}

typealias Screen = Page
typealias Resource = PageComponent
