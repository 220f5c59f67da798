// Stands in for javax.inject's Provider under the name the app uses.
package provider

typealias ProviderOne = javax.inject.Provider<Any>
