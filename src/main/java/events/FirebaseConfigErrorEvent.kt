package events

// Posted when the stored sign-in config can't be parsed
class FirebaseConfigErrorEvent
