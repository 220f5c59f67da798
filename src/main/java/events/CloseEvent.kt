package events

// Posted when the screen waiting on a result (the digital key) may close.
class CloseEvent(val close: Boolean)
