package messages

// Posted on the event bus by the login flows; kind 3: no session could be had.
class SessionEvent(val session: Any?, val kind: Int)
