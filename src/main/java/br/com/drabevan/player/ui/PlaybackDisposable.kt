package br.com.drabevan.player.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.m3u.LogicalContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// DisposableEffectResult que salva o progresso e libera o player.
internal class PlaybackDisposable(
    private val isLive: Boolean,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val api: LumiApi,
    private val session: LumiSession,
    private val profile: RemoteProfile,
    private val key: String,
    private val content: LogicalContent,
    private val progressPoster: String,
    private val parentKey: String?,
) : DisposableEffectResult {
    /**
     * Live content and unknown duration (<= 0) are never saved.
     */
    override fun dispose() {
        // Persiste o progresso da VOD. Faz fora da main thread via IO.
        if (!isLive && player.duration > 0) {
            // Lido aqui, na thread do player e antes de release().
            val position = player.currentPosition
            val duration = player.duration
            // This scope is not tied to the composition, so the save outlives dispose(). It uses
            // only the copied values, since the player is released right after.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    api.saveProgress(
                        session.token, profile.id, key, content.canonicalName,
                        position, duration, progressPoster,
                    )
                    // The parent is saved only after the child save succeeds.
                    parentKey?.let {
                        api.saveProgress(
                            session.token, profile.id, it, it,
                            position, duration, progressPoster,
                        )
                    }
                } catch (_: Throwable) { /* progresso é best-effort; não trava o player */ }
            }
        }
        // The listener is detached before release(), so it stops receiving callbacks from this
        // player.
        player.removeListener(listener)
        player.release()
    }
}
