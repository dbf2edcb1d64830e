/*
 * A click handler that launches a coroutine to delete one watch-progress entry on the server for
 * the given profile, then prunes it from the locally shown history state.
 */
package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProgressDeleteAction(
    private val scope: CoroutineScope,
    private val api: LumiApi,
    private val session: LumiSession,
    private val profile: RemoteProfile,
    private val progress: RemoteProgress,
    private val localHistory: MutableState<List<RemoteProgress>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The local list changes only after this call returns without throwing, so a failed
            // delete leaves the history untouched.
            api.deleteProgress(session.token, profile.id, progress.contentKey)
            // Drop the deleted entry from the locally shown history
            setAccountCenterHistory(
                localHistory,
                accountCenterHistory(localHistory).filterNot { it.contentKey == progress.contentKey }
            )
        }
    }
}
