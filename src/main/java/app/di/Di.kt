/*
 * Describes dependency components as graph nodes: each Node links to the nodes it needs and the
 * nodes that need it. CycleException is a plain RuntimeException carrying a message.
 */
package app.di

// A component: the keys it provides, its kind (0 value, else set) and what it requires.
class Component(val provides: List<Any>, val kind: Int = 0, val requirements: List<Requirement> = emptyList()) {
    /**
     * Gives text such as Component<[A]>{0, deps=[]}.
     */
    override fun toString() = "Component<$provides>{$kind, deps=$requirements}"
}

// kind 0 is a direct injection; mode 2 asks for the set of weak providers.
data class Requirement(val type: Any, val kind: Int = 0, val mode: Int = 0)

data class ProvidedKey(val type: Any, val weak: Boolean)

class Node(val component: Component) {
    val dependents: MutableSet<Node> = HashSet()
    val prerequisites: MutableSet<Node> = HashSet()
}

class CycleException(message: String) : RuntimeException(message)
