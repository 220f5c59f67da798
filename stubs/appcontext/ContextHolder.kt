// Stand-in for the datatransport runtime's context holder (a Dagger instance factory).
package appcontext

class ContextHolder(@JvmField val context: Any?)
