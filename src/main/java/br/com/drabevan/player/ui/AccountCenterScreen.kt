/*
 * Holds the account centre's state and draws its content plus the pair-TV dialog. The account
 * summary is loaded from the backend each time the session changes, and the format and buffer
 * settings are read from prefs. This state, along with a few freshly remembered values, is passed
 * by position to AccountCenterContent, whose result is invoked right away. The dialog claims a
 * code typed on this device for the current session and then refreshes the summary.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import br.com.drabevan.player.auth.AccountSummary
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The account centre with the states that its sections share, and the pair-TV dialog. */
@Composable
internal fun AccountCenter(
    isTv: Boolean,
    session: LumiSession,
    api: LumiApi,
    profile: RemoteProfile,
    prefs: SharedPreferences,
    history: MutableState<List<RemoteProgress>>,
    catalogData: State<AccountCatalogData>,
    adult: MutableState<Boolean>,
    recentVersion: MutableIntState,
    scope: CoroutineScope,
    switchProfile: () -> Unit,
    open: (LogicalContent) -> Unit,
    back: () -> Unit,
    logout: () -> Unit,
) {
    val account = remember { mutableStateOf<AccountSummary?>(null) }
    // A failed request leaves the summary null and shows no error.
    LaunchedEffect(session) { account.value = runCatching { api.account(session.token) }.getOrNull() }
    val pairCode = remember { mutableStateOf(TextFieldValue("")) }
    val pairStatus = remember { mutableStateOf("") }
    val pairDialog = remember { mutableStateOf(false) }
    // Falls back to "AUTO" when the key is missing or holds null. The buffer defaults to 30 and is
    // read as an Int but held as a Float state.
    val format = remember { mutableStateOf(prefs.getString("format", "AUTO") ?: "AUTO") }
    val buffer = remember { mutableFloatStateOf(prefs.getInt("buffer", 30).toFloat()) }
    AccountCenterContent(
        profile, switchProfile, scope, api, session, isTv, LocalContext.current, prefs, history, catalogData, open, back, logout,
        account, pairCode, pairStatus, pairDialog, remember { mutableStateOf("") }, adult, remember { mutableStateOf("") },
        remember { mutableStateOf("") }, remember { mutableStateOf(false) }, format, buffer, recentVersion,
    )()
    // pairCode and pairStatus are remembered in this composable, so the typed code and the last
    // status are still there when the dialog is reopened.
    if (pairDialog.value) {
        AlertDialog(
            onDismissRequest = { pairDialog.value = false },
            title = { Text("Parear TV") },
            text = {
                Column {
                    OutlinedTextField(pairCode.value, { pairCode.value = it }, label = { Text("Código mostrado na TV") })
                    if (pairStatus.value.isNotBlank()) Text(pairStatus.value)
                }
            },
            confirmButton = {
                TextButton(enabled = pairCode.value.text.isNotBlank(), onClick = {
                    scope.launch {
                        // The code is trimmed before the claim. On success the summary is fetched
                        // again, and if that refresh fails, getOrDefault keeps the previous
                        // summary instead of clearing it. A failed claim shows the exception's
                        // message, or a fallback, inside the dialog.
                        runCatching { api.claimPairCode(session.token, pairCode.value.text.trim()) }
                            .onSuccess {
                                pairStatus.value = "TV conectada à sua conta."
                                account.value = runCatching { api.account(session.token) }.getOrDefault(account.value)
                            }
                            .onFailure { pairStatus.value = it.message ?: "Não foi possível parear." }
                    }
                }) { Text("Parear") }
            },
            dismissButton = { TextButton(onClick = { pairDialog.value = false }) { Text("Fechar") } },
        )
    }
}
