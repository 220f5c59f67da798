package views

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

// Lays the spinner over the view, in the view's parent.
fun showProgressBar(view: ImageView, progressBar: ProgressBar) {
    (view.parent as? ViewGroup)?.addView(progressBar, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
}
