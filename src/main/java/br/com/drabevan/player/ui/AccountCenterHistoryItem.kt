/*
 * Draws the header row of a profile's history list: a bold title and, only while the shared
 * localHistory state holds entries, a button that clears that history and then refetches it for
 * the profile through the API.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * localHistory is shared state. Writing it recomposes this row, so the button's visibility follows
 * whatever list the refetch stores.
 */
internal class AccountCenterHistoryItem(
    private val scope: CoroutineScope,
    private val api: LumiApi,
    private val session: LumiSession,
    private val profile: RemoteProfile,
    private val localHistory: MutableState<List<RemoteProgress>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The clear and the refetch run in order inside one coroutine on scope, so historyFor is
        // called only after the clear returns.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // weight(1f) lets the title take the remaining width, which pushes the button to the
            // row's end.
            Text("Hist\u00f3rico deste perfil", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // If clearLocalHistory throws, localHistory keeps its current entries; it is reloaded
            // from the server only after a successful clear.
            if (localHistory.value.isNotEmpty()) TextButton(onClick = { scope.launch { runCatching { clearLocalHistory(api, session, profile, localHistory) }.onSuccess { localHistory.value = api.historyFor(session.token, profile.id) } } }) { Text("Limpar") }
        }
    }
}
