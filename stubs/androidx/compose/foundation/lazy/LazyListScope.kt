// Stands in for Compose foundation's LazyListScope (the item content is a compiled composable lambda).
package androidx.compose.foundation.lazy

interface LazyListScope {
    fun items(count: Int, key: ((Int) -> Any)?, contentType: (Int) -> Any?, itemContent: Any)
}
