/*
 * Adapts a per-item content-type function so lazy list items can use it by index.
 */
package br.com.drabevan.player.ui

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
