/*
 * Emits the recent items into a LazyListScope. Each entry is drawn by RecentItemContent with the
 * shared profile id, API and opener.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.lazy.LazyListScope
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.m3u.LogicalContent

internal class RecentItemsRow(
    private val list: List<LogicalContent>,
    private val profileId: String,
    private val api: LumiApi,
    private val open: (LogicalContent) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Sorted by CanonicalNameComparator, then capped at the first 20; shorter lists are shown
        // whole.
        val shown = list.sortedWith(CanonicalNameComparator()).take(20)
        // With a null key, entries are keyed by position, and NullItemLambda makes every content
        // type null. For example, 35 inputs yield 20 entries.
        scope.items(shown.size, null, ItemContentTypeLambda(NullItemLambda, shown), { i -> RecentItemContent(shown, profileId, api, open)(this, i) })
    }
}
