/*
 * Maps a list index to key applied to that item.
 */
package br.com.drabevan.player.ui

private class RecentKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) {
    operator fun invoke(i: Int): Any? = key(items[i])
}
