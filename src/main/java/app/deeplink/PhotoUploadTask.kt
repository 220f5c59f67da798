/*
 * Runs an upload in perform. It asks uploadMedia for a target and PUTs the file to its upload URL,
 * moving the progress bar as it goes. Then, on the UI thread, it removes the bar, clears the
 * shared progress state if that still points here, and writes the file URL into the matching
 * components. Any error is only logged and leaves no URL, so the components keep their text.
 */
package app.deeplink

import android.view.ViewGroup
import app.previewer.utils.PreviewerUtils
import app.utils.AppUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.tormenix.previewer.activities.BravoActivity
import components.InputComponent
import forms.componentName
import java.io.File
import java.net.URLConnection
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import timber.log.Timber
import upload.UploadProgress

// Uploads a picked file to the URL the upload API hands out, then gives its address to the matching input component.
class PhotoUploadTask(
    private val file: File,
    private val activity: BravoActivity,
    private val progress: UploadProgress,
    private val components: List<InputComponent>,
) : AppUtils() {

    override fun perform() {
        // An unknown extension falls back to a generic binary type.
        val mimeType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        var fileUrl: String? = null
        try {
            val target = uploadMedia(mimeType)
            if (target?.uploadUrl != null) {
                val request = Request.Builder().url(target.uploadUrl).put(FileBody(mimeType.toMediaType())).build()
                FirebasePerfOkHttpClient.execute(PreviewerUtils.getHttpClient().newCall(request)).use {
                    // use closes the response; a failing status code is only logged.
                    if (it.isSuccessful) fileUrl = target.fileUrl else Timber.e("Upload failed with code %s", it.code)
                }
            } else {
                Timber.e("No upload URL for %s", file.name)
            }
        } catch (e: Exception) {
            Timber.e("Upload failed: %s", e.localizedMessage)
        }
        activity.runOnUiThread {
            (progress.progressBar.parent as? ViewGroup)?.removeView(progress.progressBar)
            // Identity check, so a newer upload that has replaced progressTarget is not cleared.
            if (PhotoPickerState.progressTarget.value === progress) PhotoPickerState.progressTarget.value = null
            if (fileUrl != null) components.filter { componentName(it) == progress.name }.forEach { it.data.text = fileUrl }
        }
    }

    // The file's bytes, with the share sent so far shown on the progress bar (0-100).
    private inner class FileBody(private val type: MediaType) : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = file.length()

        override fun writeTo(sink: BufferedSink) {
            // At least 1, so an empty file cannot cause a division by zero.
            val total = file.length().coerceAtLeast(1)
            var sent = 0L
            file.source().use { source ->
                while (true) {
                    // Reads up to 8192 bytes straight into the sink's buffer; -1 marks the end of
                    // the file.
                    val read = source.read(sink.buffer, 8192)
                    if (read < 0) break
                    sent += read
                    // emit pushes each chunk to the underlying sink before the bar moves, so
                    // progress follows the bytes written out.
                    sink.emit()
                    // Example: 4096 of 8192 bytes sent gives 4096 * 100 / 8192 = 50.
                    progress.progressBar.progress = (sent * 100 / total).toInt()
                }
            }
        }
    }
}
