package app.utils

object ResultUtils {
    // Set by the previewer ("vision") build; a bundled app leaves it false.
    @JvmField
    var visionBuild = false

    @JvmStatic
    fun isVisionBuild(): Boolean = visionBuild

    @JvmStatic
    fun isPreviewerLoaded(): Boolean = AppUtils.previewerEnabled

    // Replaces each %s with the next argument; arguments left over are appended in brackets.
    @JvmStatic
    fun lenientFormat(template: String, vararg args: Any?): String {
        val builder = StringBuilder()
        var start = 0
        var index = 0
        while (index < args.size) {
            val at = template.indexOf("%s", start)
            if (at < 0) break
            builder.append(template, start, at).append(args[index++])
            start = at + 2
        }
        builder.append(template, start, template.length)
        if (index < args.size) builder.append(args.drop(index).joinToString(", ", " [", "]"))
        return builder.toString()
    }
}

object PreviewState {
    @JvmField
    var active = false
}
