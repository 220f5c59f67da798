/*
 * Reads the text typed into a form input, null if there is none.
 */
package helpers

import components.InputComponent

fun InputComponent.inputValue(): String? = data.text
