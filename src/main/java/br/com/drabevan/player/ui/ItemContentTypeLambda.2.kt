package br.com.drabevan.player.ui

/**
 * Maps a list index to its item's content type; an index outside the list throws.
 */
class ItemContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
