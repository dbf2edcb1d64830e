/*
 * Builds the continue-watching row for the mobile catalog from remote playback history. invoke
 * indexes the catalog, filters and resolves history entries in their given order, and draws a
 * title plus a LazyRow of MediaCard items only when at least one entry survives. Tapping a card
 * passes its content to open.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent

/** Mobile catalog row: continue watching, built from the remote playback history. */
internal class MobileCatalogRecentRow(
    private val all: List<LogicalContent>,
    private val history: List<RemoteProgress>,
    private val prefs: SharedPreferences,
    private val profileId: String,
    private val api: LumiApi,
    private val open: (LogicalContent) -> Unit
) {
    @Composable fun invoke(scope: LazyItemScope) {
        // This index is rebuilt on every recomposition, and if two catalog items share a key the
        // later one wins.
        val map = all.associateBy(::contentKey)
        // The sequence is lazy, so resolution stops once 30 distinct items are found. Entries with
        // durationMs 0 are dropped. With durationMs 1,000,000 the cutoff is 950,000, so position
        // 949,999 stays and 950,000 is removed.
        val recent = history
            .asSequence()
            // keep only items not yet watched to 95%
            .filter { it.durationMs > 0 && it.positionMs < it.durationMs * 95 / 100 }
            .mapNotNull { h ->
                val direct = map[h.contentKey]
                // When the history key is not in the catalog, the parent key saved under
                // episode_parent_ plus that key is used instead, and a direct match always takes
                // priority.
                val parentKey = prefs.getString("episode_parent_${h.contentKey}", null)
                val parent = parentKey?.let(map::get)
                val resolved = direct ?: parent
                // Content whose first entry's group starts with Canais is dropped, while a null
                // group counts as empty and is kept. Deduplication runs after this on the resolved
                // content, so episodes sharing a parent give one card, the first in history order.
                resolved?.takeIf { !resolved.entries.first().group.orEmpty().startsWith("Canais") }
            }
            .distinctBy(::contentKey)
            .take(30)
            .toList()
        // With no surviving entries nothing is drawn, not even the title.
        if (recent.isNotEmpty()) Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Continuar assistindo",
                color = LumiText,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 0.dp)
            )
            Spacer(Modifier.height(10.dp))
            LazyRow(
                contentPadding = PaddingValues(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items have no stable key, so they are tracked by position. remember keeps one
                // click lambda per card while open and content are unchanged.
                items(
                    count = recent.size,
                    key = null,
                    contentType = { null },
                    itemContent = { i ->
                        val content = recent[i]
                        val onClick = remember(open, content) { { open(content) } }
                        MediaCard(
                            content = content,
                            progressOnly = false,
                            continueProgress = null,
                            profileId = profileId,
                            api = api,
                            onClick = onClick
                        )
                    }
                )
            }
        }
    }
}
