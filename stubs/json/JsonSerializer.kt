// Stands in for Gson's fromJson(String, Class) under its obfuscated name; hands on to Gson.
package json

import com.google.gson.Gson

class JsonSerializer {
    fun deserialize(json: String, type: Class<*>): Any? = Gson().fromJson(json, type)
}
