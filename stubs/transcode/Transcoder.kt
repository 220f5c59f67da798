// Stands in for Glide's ResourceTranscoder.
package transcode

interface Transcoder {
    fun transformSvg(resource: resource.ResourceHolder, options: cache.CacheOptions): resource.ResourceHolder
}
