/*
 * Shows pages as plain title text. pageTitle picks the label and pageView builds a padded TextView
 * from it. The fragments create that view in onCreateView from a page field that callers set
 * beforehand. render and BravoFragment.reloadPage push a later page change into the existing
 * TextView. PageDialogFragment wraps the same view in a frame that carries the container id, so
 * other fragments can be placed inside the dialog.
 */
package app.session

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import app.pages.AppPages
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import model.Page

/**
 * Takes the first non-null of title, name and id; a null page gives null.
 */
fun pageTitle(page: Page?): String? = page?.title ?: page?.name ?: page?.id

// A page shown plainly: its title in a TextView
fun Context.pageView(page: Page?): TextView = TextView(this).apply {
    text = pageTitle(page)
    // The textSize setter uses sp units, while setPadding takes raw pixels.
    textSize = 20f
    setPadding(48, 48, 48, 48)
}

open class PageFragment : Fragment() {
    var page: Page? = null
    /**
     * An alias for page: reading or writing either one uses the same field.
     */
    var screen: Page?
        get() = page
        set(value) { page = value }
    var addToStack = false
    var stacked: Boolean? = false
    var order: Int? = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        requireContext().pageView(page)

    /**
     * Does nothing before the view exists or after it is destroyed, because view is then null.
     */
    fun render() {
        (view as? TextView)?.text = pageTitle(page)
    }
}

open class BravoFragment : PageFragment() {
    var refreshing = false

    fun reloadPage(force: Boolean) {
        // A forced reload looks the page up again by id and keeps the current page when the lookup
        // finds nothing; without force it only re-renders.
        if (force) page = AppPages.findPage(page?.id) ?: page
        render()
    }
}

class SwipeFragment : PageFragment()

class NavigationFragment : Fragment()

class PageDialogFragment : AppCompatDialogFragment() {
    var page: Page? = null
    var title: String? = null
    var dialogView: View? = null

    /**
     * title must be set before the dialog is created, because it is read only here.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) = super.onCreateDialog(savedInstanceState).apply { setTitle(title) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply {
            // The container id lets child page fragments be placed into this frame.
            id = R.id.container
            addView(context.pageView(page))
            dialogView = this
        }
}
