// Stand-in for FirebaseException.
package platform

open class InvalidAppException(message: String?) : Exception(message)
