// Stand-in for Crashlytics' HTTP GET result.
package network

class HttpResult(@JvmField val code: Int, @JvmField val body: String?)
