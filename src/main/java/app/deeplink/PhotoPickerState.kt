/*
 * Keeps the picker's shared state between opening and result: whether something was picked, the
 * component it was opened for, and a Compose state holding the upload progress shown.
 */
package app.deeplink

import android.widget.ImageView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import upload.UploadProgress

// The media picker's state for the input-video component it was opened from.
object PhotoPickerState {
    @JvmField var selected = false
    @JvmField var componentSpec: ComponentSpec? = null
    @JvmField val progressTarget: MutableState<UploadProgress?> = mutableStateOf(null)

    @JvmStatic fun setProgress(target: MutableState<UploadProgress?>, progress: UploadProgress) {
        // Writing a MutableState value makes Compose recompose whatever reads it.
        target.value = progress
    }

    class ComponentSpec(@JvmField val imageView: ImageView, @JvmField val url: String?, @JvmField val name: String?,
                        @JvmField val style: Any?, @JvmField val layout: Any?, @JvmField val action: Any?, @JvmField val tint: Any?)
}
