/*
 * Draws one row of the playlist screen: a leading playlist badge, the name with optional in-use
 * and lock markers, a status line, an optional expiry line, a trailing play or info icon, and edit
 * and delete buttons outside TV mode. The caller works out whether the row is active, its status
 * string and whether it is unavailable, and the row only renders those values. The MutableState
 * holders belong to the caller and are passed through to EditPlaylistClick and
 * RemovePlaylistClick, which build the click handlers. The row itself never writes to any holder.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemotePlaylist
import kotlinx.coroutines.CoroutineScope

/**
 * Status is matched against fixed strings. "blocked", "expired", "offline" and "checking" get
 * their own labels, and any other value gets "Lista em uso" when active or "Servidor online"
 * otherwise. For the status icon, only "expired" (EventBusy) and "online" (CloudDone) have their
 * own icons, and every other value, blocked and checking included, shows CloudOff. The unavailable
 * flag is a separate input that is not derived from status here. It changes only colours and the
 * trailing icon. For example, with status "offline", unavailable true and active false, the row
 * shows CloudOff in the pink tint, the text "Servidor offline" in the same tint, and the Info icon
 * at the end.
 */
@Composable
internal fun PlaylistRowContent(
    unavailable: Boolean,
    tv: Boolean,
    playlist: RemotePlaylist,
    scope: CoroutineScope,
    api: LumiApi,
    session: LumiSession,
    active: Boolean,
    status: String,
    unlock: MutableState<RemotePlaylist?>,
    unlockAction: MutableState<String>,
    unlockPin: MutableState<String>,
    pinError: MutableState<Boolean>,
    editing: MutableState<RemotePlaylist?>,
    editName: MutableState<String>,
    editUrl: MutableState<String>,
    editPin: MutableState<String>,
    removeProtection: MutableState<Boolean>,
    lists: MutableState<List<RemotePlaylist>>,
) {
    // The middle Column takes weight(1f), so it fills the space left after the fixed-size badge,
    // spacer and trailing icons. This keeps the play or info icon and the buttons pinned to the
    // right edge whatever the name length.
    Row(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Surface(color = LumiSage.copy(alpha = 0.15f), shape = RoundedCornerShape(14.dp)) {
                // The badge is a fixed 12dp-padded box on a LumiSage fill at 15% alpha, so every
                // row starts with a square of the same size.
                Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(12.dp)) {
                    // The badge is decorative, so it has a null contentDescription and screen
                    // readers skip it. The name text that follows carries the row's meaning.
                    Icon(
                        Icons.Filled.PlaylistPlay,
                        contentDescription = null,
                        tint = LumiSage
                    )
                }
            }
            Spacer(modifier = Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                content = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            Text(
                                playlist.name,
                                color = LumiText,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            if (active) {
                                // The 7dp gap is emitted inside the same branch as its marker, so
                                // an inactive row has no trailing space after the name.
                                Spacer(modifier = Modifier.width(7.dp))
                                // This is the only marker with a spoken description for the in-use
                                // state, so "Em uso" is what accessibility services announce for
                                // the active row.
                                Icon(
                                    Icons.Filled.CheckCircle,
                                    "Em uso",
                                    Modifier.size(17.dp),
                                    LumiSage
                                )
                            }
                            if (playlist.protected) {
                                // The lock marker is independent of active. A protected list in
                                // use shows both icons, the check first and then the lock, each
                                // with its own 7dp gap.
                                Spacer(modifier = Modifier.width(7.dp))
                                // This is drawn 1dp smaller than the check icon (16dp against
                                // 17dp) and shares the same LumiSage tint.
                                Icon(
                                    Icons.Filled.Lock,
                                    "Protegida",
                                    Modifier.size(16.dp),
                                    LumiSage
                                )
                            }
                        })
                    Spacer(modifier = Modifier.height(5.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            Icon(
                                if (status == "expired") Icons.Filled.EventBusy else if (status == "online") Icons.Filled.CloudDone else Icons.Filled.CloudOff,
                                null,
                                Modifier.size(16.dp),
                                if (unavailable) Color(0xFFFFA9AF) else LumiSage
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                when (status) {
                                    "blocked" -> "Acesso bloqueado"
                                    "expired" -> "Lista vencida"
                                    "offline" -> "Servidor offline"
                                    "checking" -> "Verificando status…"
                                    else -> if (active) "Lista em uso" else "Servidor online"
                                },
                                color = if (unavailable) Color(0xFFFFA9AF) else {
                                    // Unavailable takes precedence over active, for both this
                                    // colour and the status icon tint. Only an available row that
                                    // is active is drawn in LumiSage.
                                    if (active) LumiSage else LumiTextMuted
                                },
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall
                            )
                        })
                    playlist.expiresAt?.let { expires ->
                        Spacer(modifier = Modifier.height(3.dp))
                        // This row, and the 3dp spacer above it, exist only when expiresAt is
                        // non-null. A list without an expiry has no extra vertical space. The
                        // prefix switches on status alone: status "expired" gives "Venceu em "
                        // followed by formatExpiry(expires), and any other status gives "Vence em
                        // ".
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            content = {
                                Icon(
                                    Icons.Filled.Schedule,
                                    null,
                                    Modifier.size(15.dp),
                                    LumiTextMuted
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    (if (status == "expired") "Venceu em " else "Vence em ") + formatExpiry(
                                        expires
                                    ), color = LumiTextMuted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            })
                    }
                })
            Icon(
                if (unavailable) Icons.Filled.Info else Icons.Filled.PlayArrow,
                contentDescription = if (unavailable) "Informações" else "Usar",
                tint = if (unavailable) Color(0xFFFFB4B8) else LumiSage,
                modifier = Modifier.padding(12.dp)
            )
            // Editing and removal are only offered outside TV mode for lists saved on the server.
            if (!tv && playlist.id.isNotBlank()) {
                // The handler is remembered with playlist as its only key. A new lambda is built
                // only when this row receives a different playlist value, and the holders captured
                // are the ones passed in on that build.
                val editPlaylist: () -> Unit = remember(playlist) {
                    // The edit handler receives no scope, api, session or lists. It only has the
                    // playlist and the unlock and edit holders to work with.
                    EditPlaylistClick(
                        playlist,
                        unlock,
                        unlockAction,
                        unlockPin,
                        pinError,
                        editing,
                        editName,
                        editUrl,
                        editPin,
                        removeProtection
                    )
                }
                // Editing starts from EditPlaylistClick, which gets both the unlock holders and
                // the edit fields. This lets one click prepare whichever state the playlist needs.
                IconButton(
                    onClick = editPlaylist,
                    content = {
                        Icon(Icons.Filled.Edit, contentDescription = "Editar", tint = LumiTextMuted)
                    }
                )
            }
            if (!tv && playlist.id.isNotBlank()) {
                // This block and the edit block use the same condition, so the two buttons always
                // appear together or not at all. The remove handler is keyed on playlist, scope,
                // api and session, so changing any of these rebuilds it. The holders are not keys.
                val removePlaylist: () -> Unit = remember(playlist, scope, api, session) {
                    // Of the two handlers, only this one receives the coroutine scope, the api,
                    // the session and the lists holder, none of which go to EditPlaylistClick.
                    RemovePlaylistClick(
                        playlist,
                        scope,
                        unlock,
                        unlockAction,
                        unlockPin,
                        pinError,
                        api,
                        session,
                        lists
                    )
                }
                // The remove icon is wired to the handler built by RemovePlaylistClick. That handler
                // also receives the unlock holders, so removal goes through the same unlock state
                // that editing uses.
                IconButton(
                    onClick = removePlaylist,
                    content = {
                        Icon(Icons.Filled.Delete, contentDescription = "Remover", tint = LumiTextMuted)
                    }
                )
            }
        })
}
