package br.com.drabevan.player.ui

import androidx.media3.exoplayer.ExoPlayer
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.m3u.LogicalContent

// Salva o progresso da reprodução antes de voltar: sob a chave do conteúdo e, se
// houver parentKey, também sob ela. Best-effort: se salvar falhar, volta mesmo
// assim.
suspend fun saveProgressOnBack(
    back: () -> Unit,
    api: LumiApi,
    session: LumiSession,
    profile: RemoteProfile,
    key: String,
    content: LogicalContent,
    player: ExoPlayer,
    progressPoster: String,
    parentKey: String?,
) {
    try {
        api.saveProgress(
            session.token, profile.id, key, content.canonicalName,
            player.currentPosition, player.duration, progressPoster,
        )
        // The parent record reuses its own key as the name and gets the same position, so it
        // follows the last item played under it.
        parentKey?.let {
            api.saveProgress(
                session.token, profile.id, it, it,
                player.currentPosition, player.duration, progressPoster,
            )
        }
    } catch (_: Throwable) {
    }
    // This runs after the try, so the screen always navigates back. A throw from the first save
    // also skips the parent save.
    back()
}
