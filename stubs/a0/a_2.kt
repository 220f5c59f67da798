// Stands in for Auth0's SignatureVerifier under its obfuscated name: allowed algorithms and a Signature set up to verify.
package a0

import java.security.Signature

open class a_2(@JvmField val a: List<String>, @JvmField val b: Signature)
