// Stands in for OkHttp's Request.Builder under its obfuscated name.
package Y

typealias d_2 = okhttp3.Request.Builder
