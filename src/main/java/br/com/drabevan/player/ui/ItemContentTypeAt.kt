/*
 * Adapts a per-item content-type function to an index lookup, reading items[index] on each call.
 */
package br.com.drabevan.player.ui

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
