/*
 * Turns a map of runtime permission grants into a typed lookup by PermissionType.
 */
package permissions

enum class PermissionType(val permission: String) {
    POST_NOTIFICATIONS("android.permission.POST_NOTIFICATIONS")
}

// The answer to a permission request: each asked permission and whether it was granted.
class PermissionResult(private val grants: Map<String, Boolean>) {
    /**
     * A permission that is missing from the map counts as not granted.
     */
    fun isGranted(type: PermissionType): Boolean = grants[type.permission] == true
}
