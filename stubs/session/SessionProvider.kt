// Stand-in for the datatransport runtime's event store provider.
package session

typealias SessionProvider = inject.ValueProvider
