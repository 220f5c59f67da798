/*
 * Makes ui.LoadingDialog reachable under the loading package name as well.
 */
package loading

typealias LoadingDialog = ui.LoadingDialog
