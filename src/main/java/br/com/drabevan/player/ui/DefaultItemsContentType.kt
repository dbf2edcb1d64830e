/*
 * Content-type function that returns null for every item.
 */
package br.com.drabevan.player.ui

private object DefaultItemsContentType : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
