/*
 * Pairs a string-keyed content map with a channel list, both empty by default.
 */
package br.com.drabevan.player.ui

import br.com.drabevan.player.m3u.LogicalContent

internal data class AccountCatalogData(
    val byKey: Map<String, LogicalContent> = emptyMap(),
    val channels: List<LogicalContent> = emptyList(),
)
