/*
 * Makes components.InputComponent reachable under the input package name as well.
 */
package input

typealias InputComponent = components.InputComponent
