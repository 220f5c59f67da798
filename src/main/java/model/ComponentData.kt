package model

// A component's data; the login component's settings hold its sign-in configs.
class ComponentData(@JvmField val name: String? = null, @JvmField val url: Any? = null, @JvmField val settings: Settings? = null) {
    class Settings(@JvmField val sharedFirebaseConfig: String? = null, @JvmField val firebaseConfig: String? = null)
}
