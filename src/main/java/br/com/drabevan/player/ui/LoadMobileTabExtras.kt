/*
 * Builds the extra rows of a mobile catalog tab from the catalog, the remote watch history and
 * SharedPreferences flags: the Canais tab gets recents, other tabs get suggestions and
 * continue-watching, and every tab gets favorites.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent

internal suspend fun loadMobileTabExtras(
    all: List<LogicalContent>,
    history: List<RemoteProgress>,
    shown: MutableState<List<LogicalContent>>,
    tab: MutableState<String>,
    prefs: SharedPreferences,
    profileId: String,
): MobileTabExtras {
    val byKey = all.associateBy { contentKey(it) }
    val shownByKey = mobileCatalogShown(shown).associateBy { contentKey(it) }
    val inProgressKeys = history.map { it.contentKey }.toSet()
    val progress = history.associateBy { it.contentKey }

    // Preferências do usuário = categorias onde ele assistiu (filmes/séries).
    val watchedCategories: List<String> =
        if (mobileCatalogTab(tab) != "Canais") {
            // An episode's history entry is resolved through its stored episode_parent key, and
            // each resolved watch counts once toward the group of the item's first entry.
            history.mapNotNull { rp ->
                val parent = prefs.getString("episode_parent_${rp.contentKey}", null)
                (byKey[rp.contentKey] ?: parent?.let { byKey[it] })?.entries?.firstOrNull()?.group
            }
        } else emptyList()
    val categoryWeight = watchedCategories.groupingBy { it }.eachCount()
    // This value changes every six hours, which reshuffles how suggestions with equal weight are
    // ordered.
    val sixHourBucket = (System.currentTimeMillis() / (6 * 3_600_000L)).toInt()

    val suggested = if (mobileCatalogTab(tab) != "Canais") {
        mobileCatalogShown(shown)
            .asSequence()
            .filter { contentKey(it) !in inProgressKeys }
            .sortedByDescending { c ->
                val w = categoryWeight[c.entries.first().group] ?: 0
                // The masked hash stays below 65536, so an item with weight 2 (score of at least
                // 200000) always outranks one with weight 1 (at most 165535), and the hash only
                // orders items within one weight.
                w * 100_000 + ((contentKey(c).hashCode() xor sixHourBucket xor profileId.hashCode()) and 0xffff)
            }
            .take(20)
            .toList()
            .ifEmpty {
                // This fallback is used when every shown item is already in the history.
                mobileCatalogShown(shown)
                    .sortedBy { ((contentKey(it).hashCode() xor sixHourBucket) and 0xffff) }
                    .take(20)
            }
    } else emptyList()
    val favorites = mobileCatalogShown(shown).filter {
        prefs.getBoolean("favorite_${contentKey(it)}", false)
    }
    val recents = if (mobileCatalogTab(tab) == "Canais") mobileCatalogShown(shown)
        .mapNotNull { c ->
            val ts = prefs.getLong("recent_${contentKey(c)}", 0L)
            // The default of 0 means the channel was never opened, so those channels are dropped
            // before sorting.
            if (ts > 0L) ts to c else null
        }
        .sortedByDescending { it.first }
        .take(20)
        .map { it.second }
    else emptyList()
    // An entry needs a known duration and less than 95% watched, so 95 minutes of a 100-minute
    // item is excluded; episode keys map to their shown parent, and each item appears once.
    val continueEntries = if (mobileCatalogTab(tab) != "Canais") history.asSequence()
        .filter { it.durationMs > 0L && it.positionMs < it.durationMs * 0.95 }
        .mapNotNull { rp ->
            shownByKey[rp.contentKey]
                ?: prefs.getString("episode_parent_${rp.contentKey}", null)?.let { shownByKey[it] }
        }
        .distinctBy { contentKey(it) }
        .toList()
    else emptyList()
    return MobileTabExtras(suggested, favorites, recents, continueEntries, progress)
}
