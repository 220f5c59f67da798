/*
 * One listener serves every button of the alert, and the button pressed decides between copying
 * and closing.
 */
package app.previewer.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity

// The error alert's buttons: the negative one copies message and details, the other closes the activity when asked
class ErrorAlertClickListener(private val closeActivity: Boolean?, private val activity: AppCompatActivity, private val message: String?, private val errorDetails: String?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The clip joins the non-null parts with a newline; if both are null, the clip is empty.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("error", listOfNotNull(message, errorDetails).joinToString("\n")))
        } else if (closeActivity == true) {
            // Reached only for a button other than the negative one, with closeActivity true; null
            // counts as false.
            activity.finish()
        }
    }
}
