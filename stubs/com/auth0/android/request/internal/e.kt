// Stands in for Auth0's Jwt under its obfuscated name: a token's parts and decoded claims.
package com.auth0.android.request.internal

import android.util.Base64
import java.util.Date
import org.json.JSONObject

class e(token: String) {
    @JvmField val c: List<String> = token.split('.')
    private val header: JSONObject
    private val payload: JSONObject

    init {
        require(c.size == 3) { "The token was expected to have 3 parts, but got ${c.size}." }
        header = part(0)
        payload = part(1)
    }

    @JvmField val d: String = header.optString("alg")
    @JvmField val g = text("iss")
    @JvmField val f = text("sub")
    @JvmField val o: List<String> = payload.optJSONArray("aud")?.let { a -> List(a.length()) { a.getString(it) } } ?: listOfNotNull(text("aud"))
    @JvmField val l = date("exp")
    @JvmField val k = date("iat")
    @JvmField val h = text("nonce")
    @JvmField val i = text("org_id")
    @JvmField val j = text("org_name")
    @JvmField val m = text("azp")
    @JvmField val n = date("auth_time")

    private fun part(index: Int) = JSONObject(String(Base64.decode(c[index], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
    private fun text(claim: String) = payload.opt(claim) as? String
    private fun date(claim: String) = (payload.opt(claim) as? Number)?.let { Date(it.toLong() * 1000) }
}
