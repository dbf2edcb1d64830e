/*
 * Renders the "add another list" section of a lazy list, with one layout for TV and one for touch
 * devices. On TV it shows only M3USignInPanel inside a rounded surface. Otherwise it shows a name,
 * URL and PIN form. The fields read and write the MutableState holders passed to the constructor,
 * so the caller owns that state and sees each edit at once. Pressing save launches
 * addPlaylistAndReload in the supplied scope with the same holders, including lists.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemotePlaylist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps references to state owned by the caller, so every recomposition of invoke reads the
 * current field values.
 */
internal class ListManagerItemContent(
    private val tv: Boolean,
    private val scope: CoroutineScope,
    private val api: LumiApi,
    private val session: LumiSession,
    private val name: MutableState<String>,
    private val url: MutableState<String>,
    private val newPin: MutableState<String>,
    private val lists: MutableState<List<RemotePlaylist>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Spacer(Modifier.height(8.dp))
        Text("Adicionar outra lista", color = LumiText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // The tv flag picks the layout; on TV none of the text fields below are composed here.
        if (tv) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = LumiSurface,
            ) {
                M3USignInPanel()
            }
        } else {
            Column {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nome na sua conta (opcional)") },
                    leadingIcon = { Icon(Icons.Filled.Person, null, tint = LumiTextMuted) },
                    shape = RoundedCornerShape(16.dp),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = url.value,
                    onValueChange = { url.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Link M3U / Xtream") },
                    leadingIcon = { Icon(Icons.Filled.Link, null, tint = LumiTextMuted) },
                    shape = RoundedCornerShape(16.dp),
                )
                Spacer(Modifier.height(10.dp))
                // Rejected input keeps the previous value, so typing a ninth digit or pasting
                // "12a4" changes nothing, while an empty string passes and clears the PIN.
                OutlinedTextField(
                    value = newPin.value,
                    // Accept only up to 8 digits
                    onValueChange = { if (it.length <= 8 && it.all(Char::isDigit)) newPin.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PIN adulto da lista (opcional)") },
                    leadingIcon = { Icon(Icons.Filled.Lock, null, tint = LumiTextMuted) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    shape = RoundedCornerShape(16.dp),
                )
                Spacer(Modifier.height(12.dp))
                // The click handler cannot suspend, so the save runs as a coroutine in the
                // supplied scope.
                Button(
                    onClick = { scope.launch { addPlaylistAndReload(api, session, name, url, newPin, lists) } },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = name.value.isNotBlank() && url.value.startsWith("http") && (newPin.value.isBlank() || newPin.value.length >= 4),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Icon(Icons.Filled.Upload, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Salvar servidor")
                }
            }
        }
    }
}
