/*
 * Turns a per-item key function into a per-index one by reading items[index]; index must be inside
 * items.
 */
package br.com.drabevan.player.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
