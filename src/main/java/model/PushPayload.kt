/*
 * Mutable data classes that name a push notification's target page.
 */
package model

// A push notification's data; pageInfo names the page to start on
data class PushPayload(var pageInfo: PageInfo? = null) {
    data class PageInfo(var pageId: String? = null)
}
