package state

import app.model.AnimationInfo

// The marker-click listener's owner: the page's marker data and the map (jsonHolder).
class MarkerHolder(val animationInfo: AnimationInfo, val jsonHolder: Any)
