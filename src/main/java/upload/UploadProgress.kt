package upload

import android.widget.ProgressBar

// An upload's progress: the component it is for and the spinner shown over it.
class UploadProgress(@JvmField val name: String?, @JvmField val progressBar: ProgressBar)
