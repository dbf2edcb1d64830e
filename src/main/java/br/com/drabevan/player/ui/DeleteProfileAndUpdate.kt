package br.com.drabevan.player.ui

import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile

// Exclui o perfil via API e remove da lista em memória.
internal suspend fun deleteProfileAndUpdate(
    api: LumiApi,
    session: LumiSession,
    profile: RemoteProfile,
    update: (List<RemoteProfile>) -> Unit,
    profiles: List<RemoteProfile>,
) {
    api.deleteProfile(session.token, profile.id)
    // This is reached only if deleteProfile returns without throwing, so the list is kept on
    // failure.
    update(profiles.filter { it.id != profile.id })
}
