/*
 * Lists the account's playlists sorted by name, runs a status check for each row and hosts the
 * three dialogs that the rows open. Every dialog input lives in state created here and is passed
 * down to the row content and the click helpers. Setting unlock, editing or statusInfo to a list
 * shows its dialog, and clearing it closes the dialog. The PIN dialog runs the action stored in
 * unlockAction only after the backend accepts the PIN. Failures of the initial load and of saving
 * an edit are shown as a message above the list.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.PlaylistNameComparator
import br.com.drabevan.player.auth.RemotePlaylist
import br.com.drabevan.player.auth.playlistExpiration
import br.com.drabevan.player.auth.playlistStatus
import kotlinx.coroutines.launch

/** The account's playlists: each row checks its list's status, and an available list opens through [select]. */
@Composable
internal fun PlaylistsScreen(
    tv: Boolean,
    api: LumiApi,
    session: LumiSession,
    active: RemotePlaylist?,
    header: @Composable () -> Unit,
    select: (RemotePlaylist) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val lists = remember { mutableStateOf<List<RemotePlaylist>>(emptyList()) }
    // Maps each list id to its status word and the expiry found for it. Rows fall back to
    // "checking" until their own check writes here.
    val statuses = remember { mutableStateMapOf<String, Pair<String, String?>>() }
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val unlock = remember { mutableStateOf<RemotePlaylist?>(null) }
    // The default "use" is handled by the else branch of the PIN dialog, which opens the list
    // through select.
    val unlockAction = remember { mutableStateOf("use") }
    val unlockPin = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<RemotePlaylist?>(null) }
    val editName = remember { mutableStateOf("") }
    val editUrl = remember { mutableStateOf("") }
    val editPin = remember { mutableStateOf("") }
    val removeProtection = remember { mutableStateOf(false) }
    val statusInfo = remember { mutableStateOf<RemotePlaylist?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Runs once per session. A failure leaves the lists empty and shows the exception's message.
    LaunchedEffect(session) {
        runCatching { api.playlists(session.token) }.onSuccess { lists.value = it }.onFailure { error.value = it.message }
    }
    Column(Modifier.fillMaxSize().background(LumiBackground).statusBarsPadding()) {
        header()
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 18.dp)) }
        LazyColumn(Modifier.weight(1f)) {
            // The list is re-sorted on every composition. Keying items by id keeps each row's
            // effect and state with its list when the order changes.
            val sorted = lists.value.sortedWith(PlaylistNameComparator())
            items(sorted.size, key = { sorted[it].id }) { i ->
                val p = sorted[i]
                // Runs once per playlist value. A list without expiresAt first has its expiry
                // looked up from its URL, and then the status is computed from that expiry and the
                // URL.
                LaunchedEffect(p) {
                    statuses[p.id] = "checking" to p.expiresAt
                    val expires = p.expiresAt ?: api.playlistExpiration(p.url)
                    statuses[p.id] = api.playlistStatus(expires, p.url) to expires
                }
                val (status, expires) = statuses[p.id] ?: ("checking" to p.expiresAt)
                // These three statuses make the row unavailable, which changes what its click
                // does. "checking" and any other word leave the row usable.
                val unavailable = status in setOf("blocked", "expired", "offline")
                // The row is shown with the resolved expiry, so a date that was looked up appears
                // even though the list itself had none.
                val shown = p.copy(expiresAt = expires)
                Row(Modifier.clickable(onClick = playlistUseAction(unavailable, shown, select, statusInfo, unlock, unlockAction, unlockPin, pinError))) {
                    PlaylistRowContent(unavailable, tv, shown, scope, api, session, active?.id == p.id, status, unlock, unlockAction,
                        unlockPin, pinError, editing, editName, editUrl, editPin, removeProtection, lists)
                }
            }
            // The form for adding a list is the last item, below all rows.
            item { Column(Modifier.padding(18.dp)) { ListManagerItemContent(tv, scope, api, session, name, url, newPin, lists)(this@item) } }
        }
    }
    unlock.value?.let { p ->
        AlertDialog(
            onDismissRequest = { unlock.value = null },
            title = { Text("Lista protegida") },
            text = {
                Column {
                    // Typing clears the error, so "PIN incorreto" disappears as soon as the PIN
                    // changes.
                    OutlinedTextField(unlockPin.value, { unlockPin.value = it; pinError.value = false }, label = { Text("PIN da lista") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    if (pinError.value) Text("PIN incorreto", color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Only a successful unlock closes the dialog and runs the pending action.
                        // Any exception counts as a wrong PIN and keeps the dialog open.
                        runCatching { api.unlockPlaylist(session.token, p.id, unlockPin.value) }.onSuccess {
                            unlock.value = null
                            when (unlockAction.value) {
                                "edit" -> startEdit(p, editing, editName, editUrl, editPin, removeProtection)
                                "delete" -> deletePlaylistAndReload(api, session, p, lists)
                                else -> select(p)
                            }
                        }.onFailure { pinError.value = true }
                    }
                }) { Text("Desbloquear") }
            },
            dismissButton = { TextButton(onClick = { unlock.value = null }) { Text("Cancelar") } },
        )
    }
    editing.value?.let { p ->
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("Editar lista") },
            text = {
                Column {
                    OutlinedTextField(editName.value, { editName.value = it }, label = { Text("Nome") })
                    OutlinedTextField(editUrl.value, { editUrl.value = it }, label = { Text("Link M3U / Xtream") })
                    // Input is limited to at most 8 digits; a longer or non-digit change is
                    // dropped, so the field keeps its previous value.
                    OutlinedTextField(editPin.value, { if (it.length <= 8 && it.all(Char::isDigit)) editPin.value = it },
                        label = { Text("Novo PIN adulto (opcional)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    // The switch appears only for a protected list.
                    if (p.protected) {
                        SettingSwitch("Remover proteção", "A lista deixa de pedir PIN", removeProtection.value,
                            { removeProtection.value = it }, enabled = true)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = editName.value.isNotBlank() && editUrl.value.startsWith("http") && (editPin.value.isBlank() || editPin.value.length >= 4),
                    onClick = {
                        scope.launch {
                            // Saving is enabled only with a non-blank name, a URL starting with
                            // "http" (https included) and a PIN that is blank or 4 to 8 digits. So
                            // "123" keeps the button off and "1234" turns it on. A failed save
                            // shows its message above the list.
                            runCatching { savePlaylistEdit(api, session, p, editName, editUrl, removeProtection, editPin, lists, editing) }
                                .onFailure { error.value = it.message }
                        }
                    },
                ) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancelar") } },
        )
    }
    statusInfo.value?.let { p ->
        val status = statuses[p.id]?.first
        AlertDialog(
            onDismissRequest = { statusInfo.value = null },
            title = { Text(p.name) },
            text = {
                Text(
                    when (status) {
                        "blocked" -> "O fornecedor bloqueou o acesso a esta lista."
                        "expired" -> "Esta lista venceu. Renove com o seu fornecedor."
                        else -> "O servidor desta lista não respondeu. Tente mais tarde."
                    },
                )
            },
            confirmButton = { TextButton(onClick = { statusInfo.value = null }) { Text("OK") } },
        )
    }
}
