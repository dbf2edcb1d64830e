/*
 * Renders one row of a profile's history list. It takes the progress entry at the given index,
 * resolves its catalog content, and passes both to HistoryCard with open and remove callbacks. The
 * remove callback is a ProgressDeleteAction that shares localHistory, scope and session with this
 * row's owner.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent
import kotlinx.coroutines.CoroutineScope

internal class HistoryItemsContent(
    private val items: List<RemoteProgress>,
    private val prefs: SharedPreferences,
    private val api: LumiApi,
    private val scope: CoroutineScope,
    private val session: LumiSession,
    private val profile: RemoteProfile,
    private val localHistory: MutableState<List<RemoteProgress>>,
    private val open: (LogicalContent) -> Unit,
    private val catalogData: State<AccountCatalogData>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items; the list is read directly.
        val progress = items[index]
        val parentKey = prefs.getString("episode_parent_${progress.contentKey}", null)
        // Lookup order: the progress key first, then the key stored under "episode_parent_" for
        // it. If neither is in byKey, content is null and HistoryCard receives no item.
        val content = catalogData.value.byKey[progress.contentKey] ?: if (parentKey != null) catalogData.value.byKey[parentKey] else null
        // The action is rebuilt only when one of these keys changes, so the same instance is
        // reused across recompositions of this row.
        val action = remember(scope, api, session, profile, progress, localHistory) { ProgressDeleteAction(scope, api, session, profile, progress, localHistory) }
        HistoryCard(
            progress = progress,
            item = content,
            api = api,
            onRemove = action,
            onOpen = open
        )
    }
}
