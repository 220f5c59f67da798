/*
 * Handles two results for a BravoActivity: media picked in the picker and the outcome of a Google
 * sign-in task. For a picked file, it marks the picker state as selected and rejects files over
 * 200 MB with an alert. Otherwise it shows the file in the pending component, attaches a small
 * progress bar and starts an upload on the IO dispatcher. PhotoPickerState.componentSpec decides
 * which component is updated. After a sign-in, success passes the current user to AuthManager,
 * while failure or an exception finishes the login and shows an error.
 */
package tasks

import android.net.Uri
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import app.auth.AuthManager
import app.pages.MenuState
import com.tormenix.previewer.activities.BravoActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import app.deeplink.ComponentRegistry
import app.deeplink.PhotoPickerState
import app.deeplink.PhotoUploadTask
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import files.UriUtils
import forms.componentName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.AssetRef
import timber.log.Timber
import app.previewer.util.runOnUiThreadWithId
import app.previewer.util.showAlertWithDetail
import upload.UploadProgress
import views.showProgressBar

// Callback for the photo picker result and for the Google login task
class PickerAndLoginCallbacks(private val activity: BravoActivity) : ActivityResultCallback<Any?>, OnCompleteListener<Any?>, OnFailureListener {

    override fun onActivityResult(result: Any?) {
        val uri = result as Uri?

        uri?.let {
            Timber.tag("PhotoPicker").d("Selected URI: %s", uri)
            UriUtils.fileFromUri(activity, uri)?.let { file ->

                // Reject files over 200 MB; otherwise show the video in the component, add a loading spinner and start the upload
                PhotoPickerState.apply {
                    // selected is set before the size check, so it stays true even when the file
                    // is rejected.
                    selected = true
                    // A missing file counts as 0 bytes. Dividing by 1024 twice turns 209,715,200
                    // bytes into exactly 200.0, which is still accepted; one more byte is
                    // rejected.
                    val sizeInBytes = if (!file.exists()) 0.0 else file.length().toDouble()
                    val sizeInMB = sizeInBytes / 1024 / 1024

                    if (sizeInMB > 200.0)
                        activity.showAlertWithDetail(
                            R.string.form_video_too_big_error,
                            ""
                        )
                    else {
                        componentSpec?.run {
                            val path = file.path
                            // The local path serves as both values of the AssetRef.
                            val source = AssetRef(path, path)
                            PhotoPickerState.componentSpec?.let { spec ->
                                MenuState.showLocalMedia(
                                    this.imageView,
                                    spec.url,
                                    spec.name,
                                    "component:input-video",
                                    spec.style,
                                    spec.layout,
                                    spec.action,
                                    source,
                                    spec.tint,
                                    false,
                                    false,
                                    null,
                                    null,
                                    false,
                                    null
                                )
                            }
                        }
                        // The bar is scaled to a third of its size on both axes before it is
                        // placed over the component's image view.
                        val progressBar = ProgressBar(activity).apply {
                            scaleX = 0.33f
                            scaleY = 0.33f
                        }
                        val progress =
                            UploadProgress(componentSpec?.let { it.name }, progressBar)
                        setProgress(progressTarget, progress)
                        componentSpec?.let { showProgressBar(it.imageView, progressBar) }
                        val inputComponents =
                            ComponentRegistry.componentsFor(componentSpec?.url)
                        // With no registered components for the spec's url, no upload starts, but
                        // the spinner stays shown.
                        if (inputComponents != null) {
                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                PhotoUploadTask(file, activity, progress, inputComponents).perform()
                            }
                        }
                        val spec = componentSpec
                        val inputComponent =
                            ComponentRegistry.componentsFor(spec?.url)
                                ?.find { componentName(it) == spec?.name }
                        // The file is attached only to the registered component whose name matches
                        // the spec. If none matches, nothing is attached.
                        inputComponent?.file = file
                    }
                }
            } ?: run {
                Timber.e("UriUtils returned null")
            }

        } ?: run {
            Timber.tag("PhotoPicker").d("No media selected")
        }
    }

    override fun onComplete(task: Task<Any?>) {
        if (task.isSuccessful) {
            // Sign in success, update UI with the signed-in user's information
            Timber.d("processGoogleLogin:success")
            // The current user may be null and is passed to AuthManager as is, together with the
            // shared callback.
            val auth = AuthManager.getAuth(activity, false)
            AuthManager.listenForTask(activity, auth?.currentUser, AuthManager.callback, true)
        } else {
            // Sign in failed, update UI appropriately
            Timber.e(
                "processGoogleLogin:failure: %s",
                task.exception?.localizedMessage
            )
            // The failure path mirrors onFailure: it finishes the login with the shared callback
            // and then shows the Google login error.
            activity.finishLogin(AuthManager.callback, true)
            activity.runOnUiThreadWithId(
                R.string.firebase_google_login_error,
                null
            )
        }
    }

    override fun onFailure(e: Exception) {
        Timber.e("Error in processGoogleLoginAlternative: %s", e.localizedMessage)
        activity.finishLogin(AuthManager.callback, true)

        // When the message mentions a misconfigured developer console, a SHA-1 hint is appended. A
        // null message passes null as the detail.
        activity.runOnUiThreadWithId(
            R.string.firebase_google_login_error,
            e.localizedMessage?.let { message ->
                if (message.contains(
                        "Developer console is not set up correctly",
                        true
                    )
                )
                    e.localizedMessage?.plus(". Please verify that your SHA-1 certificate is added in your Firebase project")
                else
                    e.localizedMessage
            }
        )
    }
}
