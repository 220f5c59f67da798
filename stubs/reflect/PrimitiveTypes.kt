// Stands in for Gson's Primitives under its obfuscated name; hands on to Gson.
package reflect

import com.google.gson.internal.Primitives

object PrimitiveTypes {
    @JvmStatic
    fun <T> wrap(type: Class<T>): Class<T> = Primitives.wrap(type)
}
