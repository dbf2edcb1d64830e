/*
 * Renders the recently watched channels row. The recent list from the shared tab extras is handed
 * to MediaRow along with the history, profile id, opener and API.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent

internal class RecentlyWatchedRowItem(
    private val history: List<RemoteProgress>,
    private val profileId: String,
    private val open: (LogicalContent) -> Unit,
    private val api: LumiApi,
    private val tabExtrasState: MutableState<MobileTabExtras>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading the state during composition redraws this row whenever the tab extras are
        // replaced.
        MediaRow("Canais vistos recentemente", tabExtrasState.value.recent, history, profileId, open, api)
    }
}
