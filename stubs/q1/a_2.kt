// Stand-in for the Google sign-in API key object (obfuscated).
package q1

object a_2 {
    @JvmField val a: Any = "Auth.GOOGLE_SIGN_IN_API"
}
