// Stand-in for OneSignal's outcome source and source body (notification ids first, in-app message ids second).
package json

class JsonHolder(@JvmField val kind: Int, @JvmField var first: Any?, @JvmField var second: Any?)
