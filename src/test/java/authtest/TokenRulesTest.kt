/*
 * Robolectric tests for the ID token checks in AppUtils.verifyIdToken and for how
 * AppUtils.toStatus maps error strings. run signs a fresh RS256 token over a base claim set and
 * lets each case change the claims or options. It returns whatever was thrown, so each rule is
 * tested by one small change to a token that otherwise passes.
 */
package authtest

import app.utils.AppUtils
import com.auth0.android.request.internal.e
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TokenRulesTest {
    /**
     * A single RSA pair signs every token and also backs the verifier, so only badSig makes the
     * signature itself wrong.
     */
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
    val now = 1_700_000_000L
    fun enc(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    // Signs a token with the base claims changed by edit, and checks it; gives what was thrown.
    fun run(alg: String = "RS256", algs: List<String> = listOf("RS256"), verifier: Boolean = true, badSig: Boolean = false,
            clock: Long = now, org: String = "org_1", maxAge: Int? = null, edit: JSONObject.() -> Unit = {}): Exception? {
        // The base claims match the options that run sets: issued at now, expiring ten seconds
        // later, with nonce n1 and org_1.
        val c = JSONObject("""{"iss":"https://id.example/","sub":"u1","aud":"app","exp":${now + 10},"iat":$now,"nonce":"n1","org_id":"org_1","auth_time":$now}""").apply(edit)
        val body = enc("""{"alg":"$alg"}""".toByteArray()) + "." + enc(c.toString().toByteArray())
        val sig = if (badSig) "AAAA" else enc(Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(body.toByteArray()); sign() })
        val v = if (verifier) a0.a_2(algs, Signature.getInstance("SHA256withRSA").apply { initVerify(keys.public) }) else null
        // clock is given in seconds and becomes a Date in milliseconds.
        val o = D2.s_2("https://id.example/", "app", v).apply { this.o = Date(clock * 1000); f = "n1"; e = org; n = maxAge }
        return try { AppUtils.verifyIdToken(e("$body.$sig"), o); null } catch (x: Exception) { x }
    }

    @Test fun idTokenRules() {
        val two = JSONArray(listOf("app", "b"))
        // These cases pass. now + 70 is 60 seconds past exp and is still accepted. The org Acme
        // matches an org_name of acme. A two-value aud passes when azp is app. auth_time plus a
        // max age of 5 is still accepted at now + 65.
        listOf(run(), run(clock = now + 70), run(org = "Acme") { put("org_name", "acme") }, run { put("aud", two); put("azp", "app") },
            run(maxAge = 5, clock = now + 65)).forEach { assertNull(it) }
        val cases = mapOf<Class<*>, Exception?>(
            a0.o_2::class.java to run(alg = "none", algs = listOf("none")), a0.r_2::class.java to run(badSig = true),
            a0.D_2::class.java to run(verifier = false), a0.t_2::class.java to run { remove("iss") },
            a0.s_2::class.java to run { put("iss", "x") }, a0.E_2::class.java to run { remove("sub") },
            a0.c::class.java to run { remove("aud") }, a0.b_2::class.java to run { put("aud", "other") },
            a0.m::class.java to run { remove("exp") }, a0.n_2::class.java to run { remove("iat") },
            a0.w_2::class.java to run { remove("nonce") }, a0.v_2::class.java to run { put("nonce", "n2") },
            a0.z_2::class.java to run { remove("org_id") }, a0.y_2::class.java to run { put("org_id", "org_2") },
            a0.B_2::class.java to run(org = "Acme"), a0.A_2::class.java to run(org = "Acme") { put("org_name", "Acme") },
            a0.g_2::class.java to run { put("aud", two) }, a0.f::class.java to run { put("aud", two); put("azp", "b") },
            a0.e::class.java to run(maxAge = 5) { remove("auth_time") }, a0.d_2::class.java to run(maxAge = 5, clock = now + 66))
        // A case that passed would give null, which would fail the comparison with its class.
        cases.forEach { (k, x) -> assertEquals(k, x?.javaClass) }
        assertEquals("Signature algorithm of \"HS256\" is not supported. Expected the ID token to be signed with RS256.", run(alg = "HS256")?.message)
        // At now + 71 the token is past exp plus 60 seconds. The reported expiration time, now +
        // 70, already includes that leeway.
        assertEquals("Expiration Time (exp) claim error in the ID token; current time (${now + 71}) is after expiration time (${now + 70})", run(clock = now + 71)?.message)
    }

    @Test fun errorCodes() {
        // Text before ' : ' picks the code and the rest becomes the message. A known code on its
        // own has a null message. An unknown or null input gives 17499, with the whole input, if
        // there is one, as the message.
        val got = listOf("INVALID_EMAIL : bad: text", "FOO:detail", "FOO", "USER_NOT_FOUND", null).map { AppUtils.toStatus(it).let { s -> "${s.statusCode} ${s.statusMessage}" } }
        assertEquals(listOf("17008 bad: text", "17499 FOO:detail", "17499 FOO", "17011 null", "17499 null"), got)
    }
}
