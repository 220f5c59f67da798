// Stand-in for OneSignal's cached unique outcome: an id and its channel.
package influence

data class InfluenceId(val id: String, val channel: Int)
