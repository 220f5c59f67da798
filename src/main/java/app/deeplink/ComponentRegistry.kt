/*
 * A shared map from a page key to its input components. Both lookups return null for an unknown
 * key, and null is itself a usable key.
 */
package app.deeplink

import components.InputComponent

// The input components shown, by the page (id or url) that holds them.
object ComponentRegistry {
    @JvmField val inputs = HashMap<String?, MutableList<InputComponent>>()

    @JvmStatic fun componentsFor(url: String?): List<InputComponent>? = inputs[url]

    @JvmStatic fun getInputsFor(screenId: String?): List<InputComponent>? = componentsFor(screenId)
}
