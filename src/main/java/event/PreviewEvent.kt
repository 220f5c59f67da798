package event

// Asks the main screen to preview the app at url
class PreviewEvent(val url: String)
