// Stand-in for OneSignal's influence type.
package response

enum class ResponseType { DIRECT, INDIRECT, DISABLED }
