/*
 * Shows a page in a bottom sheet. onCreateView wraps the page's title view in a frame with the
 * container id. onStart runs once the dialog exists and applies the dismiss and height fields,
 * which must be set beforehand.
 */
package com.tormenix.previewer.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.session.pageView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R
import model.Page

// Shows a page as a bottom sheet; a peek height of 0 opens it fully. Child pages go into its container
class BottomSheetFragment : BottomSheetDialogFragment() {
    var page: Page? = null
    var peekHeight = 0
    var dismissible = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply {
            id = R.id.container
            addView(context.pageView(page))
        }

    override fun onStart() {
        super.onStart()
        // When dismissible is false, back presses and taps outside the sheet no longer close it.
        isCancelable = dismissible
        val behavior = (dialog as BottomSheetDialog).behavior
        // For example, a peekHeight of 300 shows 300 px while collapsed; 0 or a negative value
        // opens the sheet fully expanded.
        if (peekHeight > 0) behavior.peekHeight = peekHeight else behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
