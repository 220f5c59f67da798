/*
 * A suspend block that fetches the server secrets and turns any thrown error into an ApiResponse
 * with code 500 and the error's message.
 */
package app.session

import app.api.ApiResponse
import app.pages.PageHelpers
import kotlinx.coroutines.CoroutineScope

// A block run on IO for the login flows; variant 2 fetches the app's config from the config endpoint.
class FetchBlock(variant: Int, captured: Any?) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        runCatching { PageHelpers.fetchServerSecrets() }.getOrElse { ApiResponse(500, null, it.localizedMessage) }
}
