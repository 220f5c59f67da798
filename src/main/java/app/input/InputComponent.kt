/*
 * Lets app.input code name components.InputComponent without importing that package.
 */
package app.input

typealias InputComponent = components.InputComponent
