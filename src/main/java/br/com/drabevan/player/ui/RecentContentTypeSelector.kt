/*
 * Maps a list index to contentType applied to that item.
 */
package br.com.drabevan.player.ui

private class RecentContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) {
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
