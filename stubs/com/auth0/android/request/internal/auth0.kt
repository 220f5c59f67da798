// Stand-in for Auth0's Gson provider (obfuscated b_2) and its Gson adapter.
package com.auth0.android.request.internal

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object b_2 {
    @JvmField val a: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
}

class GsonAdapter<T>(@JvmField val type: Type, @JvmField val gson: Gson) {
    companion object {
        @JvmStatic fun forMap(gson: Gson) = GsonAdapter<Map<String, Any>>(object : TypeToken<Map<String, Any>>() {}.type, gson)
    }
}
