/*
 * Lets code in app.net use network.NetworkUtils by its short name.
 */
package app.net

typealias NetworkUtils = network.NetworkUtils
