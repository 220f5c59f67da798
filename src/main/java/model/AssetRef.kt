package model

// A local asset: its path and where it is shown from.
class AssetRef(val path: String, source: String)
