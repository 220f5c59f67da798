package fonts

import app.previewer.utils.PreviewerUtils
import model.AppConfig
import java.io.File

object FontPaths {
    // Fonts are kept in the files dir under the last segment of their URL.
    fun localPath(font: AppConfig.Font): String =
        File(File(PreviewerUtils.getAppContext().filesDir, "fonts"), font.url.orEmpty().substringAfterLast('/').substringBefore('?')).path
}
