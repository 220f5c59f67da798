// Stand-in for Auth0's error adapter (an error response's JSON read as a map).
package adapter

import com.auth0.android.request.internal.GsonAdapter

class ErrorAdapter(@JvmField val mapAdapter: GsonAdapter)
