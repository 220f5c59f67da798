// Stands in for Auth0's IdTokenVerificationOptions under its obfuscated name.
package D2

import java.util.Date

class s_2(@JvmField val d: String, @JvmField val b: String, @JvmField val c: a0.a_2?) {
    @JvmField var o: Date? = null // clock
    @JvmField var f: String? = null // nonce
    @JvmField var e: String? = null // organization
    @JvmField var n: Int? = null // max age, seconds
}
