/*
 * Static build flags and a %s formatter, reachable from Java callers.
 */
package app.utils

object ResultUtils {
    // Set by the previewer ("vision") build; a bundled app leaves it false.
    @JvmField
    var visionBuild = false

    @JvmStatic
    fun isVisionBuild(): Boolean = visionBuild

    @JvmStatic
    fun isPreviewerLoaded(): Boolean = AppUtils.previewerEnabled

    // Replaces each %s with the next argument.
    @JvmStatic
    fun lenientFormat(template: String, vararg args: Any?): String {
        var i = 0
        // ("%s of %s", 1, 2) gives "1 of 2", and a null argument prints "null".
        return Regex("%s").replace(template) { args[i++].toString() }
    }
}

object PreviewState {
    @JvmField
    var active = false
}
