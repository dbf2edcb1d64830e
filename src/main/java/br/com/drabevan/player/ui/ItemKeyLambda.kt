/*
 * Maps a list index to its item's key; an index outside items throws.
 */
package br.com.drabevan.player.ui

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
