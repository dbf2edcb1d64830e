package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.AccountSummary
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent

/**
 * The key under which a content's progress, favourite and recent marks are kept: the first
 * entry's tvg-id, falling back to the canonical name.
 */
internal fun contentKey(content: LogicalContent): String = content.entries.first().tvgId ?: content.canonicalName

/** The catalog group of a content; contents without one share "Outros". */
internal fun safeCatalogGroup(content: LogicalContent): String = content.entries.first().group ?: "Outros"

/** The label of a catalog group without its media type, e.g. "Canais • Notícias" gives "Notícias". */
internal fun categoryLabel(group: String): String = group.substringAfter('•').trim().ifBlank { group }

/** Deletes one progress on the backend, then drops it from the shown history. */
internal suspend fun removeProgressEntry(
    api: LumiApi,
    session: LumiSession,
    profile: RemoteProfile,
    progress: RemoteProgress,
    localHistory: MutableState<List<RemoteProgress>>,
) {
    api.deleteProgress(session.token, profile.id, progress.contentKey)
    localHistory.value = localHistory.value.filterNot { it.contentKey == progress.contentKey }
}

internal fun mobileCatalogShown(shown: MutableState<List<LogicalContent>>) = shown.value

internal fun mobileCatalogTab(tab: MutableState<String>) = tab.value

internal fun selectedFormat(format: MutableState<String>) = format.value

internal fun setSelectedFormat(format: MutableState<String>, value: String) { format.value = value }

internal fun bufferSeconds(buffer: MutableFloatState) = buffer.floatValue

internal fun setBufferSeconds(buffer: MutableFloatState, value: Float) { buffer.floatValue = value }

internal fun setLocalHistory(localHistory: MutableState<List<RemoteProgress>>, value: List<RemoteProgress>) {
    localHistory.value = value
}

internal fun accountCenterHistory(localHistory: MutableState<List<RemoteProgress>>) = localHistory.value

internal fun setAccountCenterHistory(localHistory: MutableState<List<RemoteProgress>>, value: List<RemoteProgress>) {
    localHistory.value = value
}

internal fun setAccountCenterAccount(account: MutableState<AccountSummary?>, value: AccountSummary?) { account.value = value }
