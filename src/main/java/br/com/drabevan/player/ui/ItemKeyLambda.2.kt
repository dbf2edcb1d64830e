package br.com.drabevan.player.ui

/**
 * Maps a list index to its item's key; an index outside the list throws.
 */
class ItemKeyLambda(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
