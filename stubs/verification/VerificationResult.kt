// Stand-in for the app-verification result (its two tokens).
package verification

class VerificationResult(@JvmField val primaryToken: String?, @JvmField val secondaryToken: String?)
