/*
 * Renders one locally stored recent item as a HistoryCard, wrapping the content in a
 * RemoteProgress and pairing it with a remembered ClearRecentAction that shares recentVersion.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent

internal class ContentHistoryItem(
    private val items: List<LogicalContent>,
    private val api: LumiApi,
    private val prefs: SharedPreferences,
    private val open: (LogicalContent) -> Unit,
    private val recentVersion: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items, and the content needs at least one entry because first()
        // below throws on an empty list.
        val content = items[index]
        // Locally stored entries have no remote position or duration yet
        val progress = RemoteProgress(
            contentKey(content),
            content.canonicalName,
            0L,
            0L,
            content.entries.first().logoUrl
        )
        // Keyed on prefs and content, so recompositions reuse one action until the row shows
        // different content.
        val removeAction = remember(prefs, content) {
            ClearRecentAction(prefs, content, recentVersion)
        }
        HistoryCard(
            progress,
            content,
            api,
            removeAction,
            open
        )
    }
}
