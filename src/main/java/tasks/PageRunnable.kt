/*
 * Makes ui.PageRunnable reachable under the tasks package name as well.
 */
package tasks

typealias PageRunnable = ui.PageRunnable
