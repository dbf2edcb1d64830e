/*
 * A click handler that hands the removal of one progress entry for a profile to
 * removeProgressEntry, running it in a coroutine.
 */
package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProgressRemoveAction(
    private val scope: CoroutineScope,
    private val api: LumiApi,
    private val session: LumiSession,
    private val profile: RemoteProfile,
    private val progress: RemoteProgress,
    private val localHistory: MutableState<List<RemoteProgress>>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the work runs in the launched coroutine and is cancelled if the
        // given scope is cancelled first.
        scope.launch { removeProgressEntry(api, session, profile, progress, localHistory) }
    }
}
