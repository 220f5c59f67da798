package updates

// Posted when the app's description changed on the server and must be reloaded.
class AppUpdateEvent(val update: Boolean)
