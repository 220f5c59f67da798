/*
 * Builds the fragment and the target container for a page shown inside a dialog.
 */
package components

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.pages.AppPages
import app.pages.createScreenModel
import app.session.BravoFragment
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R

class FragmentInfo(@JvmField val containerId: Int, @JvmField val fragment: Fragment)

object FragmentFactory {
    // The fragment of the page with this id, for the dialog's container
    @JvmStatic
    fun createFragmentInfo(key: String, context: Context, args: Bundle?): FragmentInfo {
        // An unknown key falls back to an empty BravoFragment, so a fragment is always returned;
        // args are attached in both cases.
        val fragment = AppPages.findPage(key)?.let { createScreenModel(it) } ?: BravoFragment()
        fragment.arguments = args
        // Always targets R.id.container, the id that the dialog and sheet frames give themselves.
        return FragmentInfo(R.id.container, fragment)
    }
}
