/*
 * Function object that ignores the season argument and always returns null.
 */
package br.com.drabevan.player.ui

object SeasonNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(season: Any?): Nothing? = null
}
