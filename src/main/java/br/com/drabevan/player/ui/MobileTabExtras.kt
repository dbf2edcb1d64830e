/*
 * Groups content lists for a mobile tab with remote progress records looked up by string key;
 * every field defaults to empty.
 */
package br.com.drabevan.player.ui

import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent

internal data class MobileTabExtras(
    val suggestions: List<LogicalContent> = emptyList(),
    val favorites: List<LogicalContent> = emptyList(),
    val recent: List<LogicalContent> = emptyList(),
    val continuing: List<LogicalContent> = emptyList(),
    val progressByKey: Map<String, RemoteProgress> = emptyMap(),
)
