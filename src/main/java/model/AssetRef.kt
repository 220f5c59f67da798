package model

// A local asset: its path and where it is shown from.
data class AssetRef(val path: String, val source: String)
