/*
 * A Runnable that shows a short toast whose text is chosen by kind and payload.
 */
package toast

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import design.vitaminak.uxevents.A01F2XM4K2XDKVKGPK9RQT7PRNF.R

// Kind 3 shows a toggle's new state (payload: its MutableState<Boolean>); kind 4 a failure text.
class ToastRunnable(private val kind: Int, private val context: Context, private val payload: Any?) : Runnable {
    override fun run() {
        // Kind 3 shows the on text only when the state holds exactly true; every other kind uses
        // payload itself as the text.
        val text = if (kind == 3) context.getString(if ((payload as MutableState<*>).value == true) R.string.toggle_state_on else R.string.toggle_state_off)
            else payload as String
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
