/*
 * Turns a chunk of category groups into label and list pairs, sorting each group's items with
 * CanonicalNameComparator.
 */
package br.com.drabevan.player.ui

import br.com.drabevan.player.m3u.LogicalContent

internal suspend fun readyChunk(chunk: List<Map.Entry<String, List<LogicalContent>>>): List<Pair<String, List<LogicalContent>>> =
    chunk.map { it.key to it.value.sortedWith(CanonicalNameComparator()) }
