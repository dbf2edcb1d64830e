/*
 * Renders one row of the remote watch-progress list as a HistoryCard. The progress at the index is
 * matched to catalog content by its contentKey. It is paired with a remembered
 * ProgressDeleteAction built from the scope, api, session, profile and the shared localHistory
 * state.
 */
package br.com.drabevan.player.ui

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

internal class ProgressHistoryItem(
    private val items: List<RemoteProgress>,
    private val api: LumiApi,
    private val coroutineScope: CoroutineScope,
    private val session: LumiSession,
    private val profile: RemoteProfile,
    private val localHistory: MutableState<List<RemoteProgress>>,
    private val open: (LogicalContent) -> Unit,
    private val catalogData: State<AccountCatalogData>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val progress = items[index]
        // Reading catalogData.value here subscribes this row to that State, so it recomposes when
        // the catalog data is replaced.
        val content = catalogData.value.byKey[progress.contentKey]
        // Rebuilt only when one of these six keys changes; otherwise recompositions reuse the same
        // action.
        val removeAction = remember(coroutineScope, api, session, profile, progress, localHistory) {
            ProgressDeleteAction(
                coroutineScope,
                api,
                session,
                profile,
                progress,
                localHistory
            )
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
