/*
 * Saves a new playlist from the form's name, URL and PIN, refetches the full list, then empties
 * the form.
 */
package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemotePlaylist

suspend fun addPlaylistAndReload(
    api: LumiApi, session: LumiSession,
    name: MutableState<String>, url: MutableState<String>,
    newPin: MutableState<String>, lists: MutableState<List<RemotePlaylist>>,
) {
    api.addPlaylist(session.token, name.value, url.value, newPin.value)
    lists.value = api.playlists(session.token)
    // This runs only if both calls above return, so a failed call leaves the entered values in
    // place.
    name.value = ""; url.value = ""; newPin.value = ""
}
