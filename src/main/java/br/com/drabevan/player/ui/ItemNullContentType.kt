/*
 * Function object that ignores the item it receives and always returns null.
 */
package br.com.drabevan.player.ui

object ItemNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
