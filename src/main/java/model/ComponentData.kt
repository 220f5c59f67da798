/*
 * A plain holder for a component's name, its url and its login settings.
 */
package model

// A component's data; the login component's settings hold its sign-in configs.
class ComponentData(val name: String? = null, val url: Any? = null, val settings: Settings? = null) {
    /**
     * Both fields hold config JSON as text, and the shared config is the first argument.
     */
    class Settings(val sharedFirebaseConfig: String? = null, val firebaseConfig: String? = null)
}
