package session

data class NetworkLog(val type: String, val content: String, val time: String, val component: String)
