/*
 * Looks up an item by its index; the result may be null.
 */
package providers

interface ItemProvider {
    fun get(index: Int): Any?
}
