// Stand-in for Auth0's Gson provider (obfuscated b_2) and its Gson adapter.
package com.auth0.android.request.internal

import com.google.gson.Gson

object b_2 {
    /**
     * A plain Gson, without Auth0's registered type adapters and date format.
     */
    @JvmField val a = Gson()
}

class GsonAdapter(@JvmField val gson: Gson) {
    companion object {
        @JvmStatic fun forMap(gson: Gson) = GsonAdapter(gson)
    }
}
