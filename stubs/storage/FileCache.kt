// Stands in for Glide's DiskCache.
package storage

import cache.CacheKey
import executor.RequestExecutor
import java.io.File

interface FileCache {
    fun cacheFile(key: CacheKey): File?
    fun onRequestExecuted(key: CacheKey, executor: RequestExecutor)
}
