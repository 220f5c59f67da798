package upload

import android.widget.ProgressBar

// An upload's progress: the component it is for and the spinner shown over it.
class UploadProgress(val name: String?, val progressBar: ProgressBar)
