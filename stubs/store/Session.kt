// Stand-in for the datatransport runtime's event store.
package store

interface Session
