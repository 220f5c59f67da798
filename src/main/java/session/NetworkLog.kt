/*
 * One logged network entry, with its type, its content and the component it belongs to.
 */
package session

class NetworkLog(val type: String, val content: String, time: String, val component: String)
