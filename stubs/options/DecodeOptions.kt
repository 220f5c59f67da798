// Stand-in name for Glide's Options.
package options

typealias DecodeOptions = cache.CacheOptions
