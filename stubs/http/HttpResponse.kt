// Stand-in name for OkHttp's Response.
package http

typealias HttpResponse = okhttp3.Response
