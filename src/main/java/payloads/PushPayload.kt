/*
 * Makes model.PushPayload reachable under the payloads package name as well.
 */
package payloads

typealias PushPayload = model.PushPayload
