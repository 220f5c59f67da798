// Stands in for the Maps SDK's GoogleMap under its obfuscated name: b its delegate.
package A0

class k_2(@JvmField val b: Any)
