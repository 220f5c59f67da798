// Stands in for Glide's Key, Options and Option.CacheKeyUpdater.
package cache

import java.security.MessageDigest

interface CacheKey

class CacheOptions

interface KeyUpdater {
    fun updateDigest(keyWrapper: ByteArray, value: Any?, messageDigest: MessageDigest)
}
