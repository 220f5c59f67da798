// Stands in for Apache HttpClient's HttpParams under their obfuscated names; hands on to httpcore.
package J6

import org.apache.http.params.BasicHttpParams

typealias c = org.apache.http.params.HttpParams

open class a_2 : BasicHttpParams() {
    fun b(name: String): Any? = getParameter(name)
    fun c(name: String, defaultValue: Boolean): Boolean = getBooleanParameter(name, defaultValue)
    fun d(defaultValue: Int, name: String): Int = getIntParameter(name, defaultValue)
}
