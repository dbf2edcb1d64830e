/*
 * Deletes a profile's progress on the server, then resets the in-memory history list to empty.
 */
package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress

internal suspend fun clearLocalHistory(
    api: LumiApi,
    session: LumiSession,
    profile: RemoteProfile,
    localHistory: MutableState<List<RemoteProgress>>,
) {
    // If this remote delete throws, the local list below stays unchanged.
    api.deleteProgress(session.token, profile.id)
    setLocalHistory(localHistory, emptyList())
}
