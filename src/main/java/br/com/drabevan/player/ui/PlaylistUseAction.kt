package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.RemotePlaylist

/** Shows the status of an unavailable playlist, asks for the PIN of a protected one, otherwise selects it. */
fun playlistUseAction(
    unavailable: Boolean,
    p: RemotePlaylist,
    select: (RemotePlaylist) -> Unit,
    statusInfo: MutableState<RemotePlaylist?>,
    unlock: MutableState<RemotePlaylist?>,
    unlockAction: MutableState<String>,
    unlockPin: MutableState<String>,
    pinError: MutableState<Boolean>
): () -> Unit = {
    when {
        // Checked first, so an unavailable playlist shows its status even when it is protected.
        unavailable -> statusInfo.value = p
        p.protected -> {
            unlock.value = p
            // Opens the PIN prompt for using the playlist, with empty input and no leftover error.
            unlockAction.value = "use"
            unlockPin.value = ""
            pinError.value = false
        }
        else -> select(p)
    }
}
