package fetch

import model.Marker

// The info-window click listener's owner: the markers it knows.
class FetchBlock(@JvmField val markers: List<Marker>)
