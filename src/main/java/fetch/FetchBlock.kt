package fetch

import model.Marker

// The info-window click listener's owner: the markers it knows.
class FetchBlock(val markers: List<Marker>)
