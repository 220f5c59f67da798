// Stand-in for javax.inject's Provider (Dagger factories), under the names the app uses.
package inject

interface ValueProvider {
    fun get(): Any
}

typealias InstanceSource = ValueProvider
