/*
 * Saves edits to one remote playlist, then fetches the full list again and closes the editor by
 * clearing editing.
 */
package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemotePlaylist

internal suspend fun savePlaylistEdit(
    api: LumiApi,
    session: LumiSession,
    playlist: RemotePlaylist,
    editName: MutableState<String>,
    editUrl: MutableState<String>,
    removeProtection: MutableState<Boolean>,
    editPin: MutableState<String>,
    lists: MutableState<List<RemotePlaylist>>,
    editing: MutableState<RemotePlaylist?>,
) {
    api.updatePlaylist(
        token = session.token,
        id = playlist.id,
        name = editName.value,
        url = editUrl.value,
        adultPin = when {
            removeProtection.value -> ""
            editPin.value.isNotBlank() -> editPin.value
            else -> null
        },
    )
    // Clearing editing only after both calls return keeps the editor open if either call throws.
    lists.value = api.playlists(session.token)
    editing.value = null
}
