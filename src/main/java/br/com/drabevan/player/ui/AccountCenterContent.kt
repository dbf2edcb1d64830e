package br.com.drabevan.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import br.com.drabevan.player.auth.AccountSummary
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun AccountCenterContent(
    isTv: Boolean,
    accountState: MutableState<AccountSummary?>,
    scope: CoroutineScope,
    api: LumiApi,
    session: LumiSession,
    pairCodeState: MutableState<TextFieldValue>,
    pairStatusState: MutableState<String>,
    pairDialogState: MutableState<Boolean>,
) {
    Column(Modifier.padding(18.dp)) {
        // Only the exact plan value "free" selects the free-tier texts; any other plan, or a
        // summary not yet loaded, gets the paid texts.
        val plan = accountState.value?.plan
        Text(if (plan == "free") "Plano gratuito com anúncios" else "LUMI PRO · R$ 29,90/ano", fontWeight = FontWeight.Bold)
        // The count falls back to 0 when the summary or its device list is null, e.g. one device
        // on the free plan reads "1 de 2 aparelhos conectados".
        Text("${accountState.value?.devices?.size ?: 0}${if (plan == "free") " de 2 aparelhos conectados" else " aparelhos conectados · sem limite"}", color = lumiTextMuted)
        accountState.value?.devices?.forEach { device ->
            Row(Modifier.fillMaxWidth().padding(top = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(device.name, fontWeight = FontWeight.SemiBold)
                    Text(device.platform, color = lumiTextMuted, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = {
                    // Remove the device remotely, then reload the account summary.
                    scope.launch {
                        // A failed removal is swallowed so the reload below still runs and the
                        // list shows the server's current devices.
                        runCatching { api.removeDevice(device.id, session.token) }
                        // A failed reload stores null here.
                        accountState.value = runCatching { api.account(session.token) }.getOrNull()
                    }
                }) {
                    Text("Remover")
                }
            }
        }
        // Pairing is offered only on non-TV devices. Opening the dialog first clears the previous
        // code and status.
        if (!isTv) {
            Spacer(Modifier.height(14.dp))
            OutlinedButton(
                onClick = {
                    pairCodeState.value = TextFieldValue("")
                    pairStatusState.value = ""
                    pairDialogState.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Parear TV") }
        }
    }
}
