/*
 * A zero-argument action that, when invoked, calls open with the captured content item.
 */
package br.com.drabevan.player.ui

import br.com.drabevan.player.m3u.LogicalContent

internal class OpenContentAction(private val open: (LogicalContent) -> Unit, private val item: LogicalContent) : () -> Unit {
    override fun invoke() = open(item)
}
