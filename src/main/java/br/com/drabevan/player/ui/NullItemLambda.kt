/*
 * A one-argument function that ignores its item and always returns null.
 */
package br.com.drabevan.player.ui

import kotlin.jvm.internal.Lambda

object NullItemLambda : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
