/*
 * Holds an open callback and its content, and calls open on that content.
 */
package br.com.drabevan.player.ui

import br.com.drabevan.player.m3u.LogicalContent

internal class RecentCardClick(
    private val open: (LogicalContent) -> Unit,
    private val content: LogicalContent
) {
    operator fun invoke() = open(content)
}
