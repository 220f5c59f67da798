package event

// Asks the main screen to preview the app at url
class PreviewEvent(@JvmField val url: String)
