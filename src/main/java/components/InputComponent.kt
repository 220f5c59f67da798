/*
 * Holds a form input's component and its user state; the default Data starts with no text.
 */
package components

import model.ComponentData
import java.io.File

// A form input: its component (name, url), the text typed and the file picked for it.
class InputComponent(@JvmField val item: ComponentData, @JvmField val data: Data = Data()) {
    @JvmField var file: File? = null

    class Data(@JvmField var text: String? = null)
}
