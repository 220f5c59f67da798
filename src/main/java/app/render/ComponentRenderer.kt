/*
 * Gives a component's child-row height as a product; example: itemCount 3 and pendingItems 40 give
 * 120.
 */
package app.render

import android.content.Context
import app.model.PageComponent

object ComponentRenderer {
    // The height a component's child rows add: itemCount rows as tall as the component's own items.
    @JvmStatic
    fun measure(component: PageComponent, context: Context, screenId: String, itemCount: Int, pendingItems: Int): Int = itemCount * pendingItems
}
