/*
 * Click handlers and helpers for the playlist rows. The edit and remove clicks are function
 * objects passed as onClick. A protected list only fills the shared unlock state through [askPin],
 * which opens the PIN dialog that later runs the chosen action. An open list goes straight to
 * [startEdit] or [deletePlaylistAndReload]. All of these write into state owned by the playlists
 * screen, so the same state instances drive its dialogs.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemotePlaylist
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Edit click: a protected list first asks for its PIN; any other opens the edit dialog filled in. */
internal class EditPlaylistClick(
    private val playlist: RemotePlaylist,
    private val unlock: MutableState<RemotePlaylist?>,
    private val unlockAction: MutableState<String>,
    private val unlockPin: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val editing: MutableState<RemotePlaylist?>,
    private val editName: MutableState<String>,
    private val editUrl: MutableState<String>,
    private val editPin: MutableState<String>,
    private val removeProtection: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (playlist.protected) {
            // The action string must match a branch of the unlock dialog: "edit" opens the edit
            // dialog once the PIN is accepted.
            askPin(playlist, "edit", unlock, unlockAction, unlockPin, pinError)
        } else {
            startEdit(playlist, editing, editName, editUrl, editPin, removeProtection)
        }
    }
}

/** Remove click: a protected list first asks for its PIN; any other is deleted and the lists reloaded. */
internal class RemovePlaylistClick(
    private val playlist: RemotePlaylist,
    private val scope: CoroutineScope,
    private val unlock: MutableState<RemotePlaylist?>,
    private val unlockAction: MutableState<String>,
    private val unlockPin: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val api: LumiApi,
    private val session: LumiSession,
    private val lists: MutableState<List<RemotePlaylist>>,
) : () -> Unit {
    override fun invoke() {
        if (playlist.protected) askPin(playlist, "delete", unlock, unlockAction, unlockPin, pinError)
        else scope.launch { deletePlaylistAndReload(api, session, playlist, lists) }
    }
}

/**
 * A failed delete is ignored and the reload still runs. If the reload fails, the shown lists stay
 * as they were, so the row may remain.
 */
internal suspend fun deletePlaylistAndReload(api: LumiApi, session: LumiSession, playlist: RemotePlaylist, lists: MutableState<List<RemotePlaylist>>) {
    runCatching { api.deletePlaylist(session.token, playlist.id) }
    lists.value = runCatching { api.playlists(session.token) }.getOrDefault(lists.value)
}

internal fun askPin(
    playlist: RemotePlaylist, action: String, unlock: MutableState<RemotePlaylist?>, unlockAction: MutableState<String>,
    unlockPin: MutableState<String>, pinError: MutableState<Boolean>,
) {
    // Setting unlock opens the PIN dialog. The PIN and the error are cleared so that a previous
    // attempt never shows in it.
    unlock.value = playlist
    unlockAction.value = action
    unlockPin.value = ""
    pinError.value = false
}

internal fun startEdit(
    playlist: RemotePlaylist, editing: MutableState<RemotePlaylist?>, editName: MutableState<String>,
    editUrl: MutableState<String>, editPin: MutableState<String>, removeProtection: MutableState<Boolean>,
) {
    // The fields start from the list's name and URL, with no PIN typed. Resetting removeProtection
    // stops an earlier dialog's toggle from carrying over.
    editing.value = playlist
    editName.value = playlist.name
    editUrl.value = playlist.url
    editPin.value = ""
    removeProtection.value = false
}

/** An ISO-8601 instant as a local date, e.g. 31/12/2030; anything else as it came. */
internal fun formatExpiry(expires: String): String = runCatching {
    // Instant.parse needs a full instant such as "2030-12-31T12:00:00Z", which gives 31/12/2030 in
    // the device zone; a time near midnight may shift the date by a day. A plain "2030-12-31"
    // fails to parse and is returned unchanged.
    DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault()).format(Instant.parse(expires))
}.getOrDefault(expires)

/** On a TV no link is typed: lists are added from the phone, signed in to the same account. */
@Composable
internal fun M3USignInPanel() {
    Column(Modifier.padding(18.dp)) {
        Text("Adicione listas pelo celular", color = LumiText, fontWeight = FontWeight.Bold)
        Text(
            "Entre na mesma conta LUMI no celular e salve o link M3U ou Xtream. A lista aparece aqui.",
            color = LumiTextMuted, style = MaterialTheme.typography.bodySmall,
        )
    }
}
