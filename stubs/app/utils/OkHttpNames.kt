// OkHttp's obfuscated member names as AppUtils calls them.
package app.utils

import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

fun Request.Builder.u(name: String, value: String) = header(name, value)
fun Request.Builder.F(url: String) = url(url)
fun Request.Builder.y(body: RequestBody) = post(body)
fun Request.Builder.x(method: String, body: RequestBody?) = method(method, body)
fun Request.Builder.c(): Request = build()
val Response.d get() = code
val Response.n get() = body
fun ResponseBody.i() = string()
