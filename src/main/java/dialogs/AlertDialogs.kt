/*
 * Builds and shows a simple alert dialog and returns it.
 */
package dialogs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object AlertDialogs {
    fun showDialog(
        activity: AppCompatActivity, title: String? = null, message: String, positiveButtonResId: Int,
        negativeButtonResId: Int?, onClickListener: DialogInterface.OnClickListener? = null
    ): AlertDialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        .setPositiveButton(positiveButtonResId, onClickListener)
        .apply { if (negativeButtonResId != null) setNegativeButton(negativeButtonResId, onClickListener) }
        .show()
}
