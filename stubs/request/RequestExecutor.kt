// Stand-in for Auth0's request factory: its networking client, error adapter and the headers each request gets.
package request

import adapter.ErrorAdapter

class RequestExecutor(@JvmField val client: Any, @JvmField val errorAdapter: ErrorAdapter) {
    @JvmField val headers: MutableMap<String, String> = LinkedHashMap()
}
