/*
 * Turns a per-item key function into an index lookup over items.
 */
package br.com.drabevan.player.ui

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
