/*
 * Reads the component name of a form input.
 */
package forms

import components.InputComponent

fun componentName(component: InputComponent): String? = component.item.name
