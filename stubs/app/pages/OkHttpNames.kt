// OkHttp's obfuscated Response member names as PageHelpers calls them.
package app.pages

import okhttp3.Response
import okhttp3.ResponseBody

val Response.d get() = code
val Response.n get() = body
fun ResponseBody.i() = string()
