package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import br.com.drabevan.player.m3u.LogicalContent

// Player.Listener de PlayerScreen: buffering/1º frame para a UI e, em erro, o
// retry live forçado-TS, a volta ao live edge ou o avanço de entrada.
internal class PlayerListener(
    private val buffering: MutableState<Boolean>,
    private val firstFrame: MutableState<Boolean>,
    private val isLive: Boolean,
    private val streamHost: String,
    private val prefs: SharedPreferences,
    private val player: ExoPlayer,
    private val content: LogicalContent,
    private val forceTs: MutableState<Boolean>,
    private val index: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // IDLE also counts as buffering, so the spinner shows before prepare() and after an error.
        buffering.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
    }
    override fun onPlayerError(e: PlaybackException) {
        var cause: Throwable? = e
        var http: Int? = null
        // The HTTP status can be wrapped at any depth. The first InvalidResponseCodeException in
        // the chain wins.
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                http = cause.responseCode; break
            }
            cause = cause.cause
        }

        // Live rejeitou a URL (405): lembra o host e tenta UMA vez pelo .ts.
        if (isLive && http == 405 && !forceTs.value) {
            // The host is persisted only when it is known. The flag below still forces TS for this
            // session.
            if (streamHost.isNotBlank()) {
                prefs.edit().putBoolean("force_ts_$streamHost", true).apply()
            }
            // Once this is true, a second 405 skips this branch and falls through to the entry
            // advance.
            forceTs.value = true
        } else if (isLive && e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Ficou atrás da janela do live: recarrega no live edge.
            player.seekToDefaultPosition()
            player.prepare()
        } else if (index.intValue < content.entries.lastIndex) {
            // Otherwise the next entry is tried. On the last entry the error is left to the
            // player.
            index.intValue++
        }
    }
    /**
     * The first frame clears buffering whatever state was last reported.
     */
    override fun onRenderedFirstFrame() { firstFrame.value = true; buffering.value = false }
}
