/*
 * Groups the catalog items currently shown by their safe catalog group, then orders the groups by
 * the alphabetical key of each category label.
 */
package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableState
import br.com.drabevan.player.m3u.LogicalContent
import br.com.drabevan.player.m3u.M3uParser

internal suspend fun groupShownByCategory(
    shown: MutableState<List<LogicalContent>>,
): List<Map.Entry<String, List<LogicalContent>>> =
    mobileCatalogShown(shown)
        .groupBy(::safeCatalogGroup)
        .entries
        .sortedBy { M3uParser.alphabeticalKey(categoryLabel(it.key)) }
