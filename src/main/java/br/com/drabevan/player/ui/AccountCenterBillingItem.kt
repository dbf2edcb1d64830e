/*
 * Renders the Pro purchase button and its status line. A click starts a Google Play purchase when
 * the context is an Activity. Every status message from the purchase flow is written to
 * billingStatus, and a message mentioning activation triggers a reload of the account summary. The
 * status text appears only when it is not blank, colored by whether it mentions success.
 */
package br.com.drabevan.player.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.AccountSummary
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.launchGooglePlayPro
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AccountCenterBillingItem(
    ctx: Context,
    api: LumiApi,
    session: LumiSession,
    scope: CoroutineScope,
    billingStatus: MutableState<String>,
    account: MutableState<AccountSummary?>,
) {
    // Remembered per ctx, api, session and scope, so the button keeps the same click lambda across
    // recompositions until one of them changes.
    val startPurchase: () -> Unit = remember(ctx, api, session, scope) {
        {
            // Purchases need an Activity; any other Context falls through to the unavailable
            // message instead of starting the flow.
            val activity = ctx as? Activity
            when {
                activity == null -> {
                    billingStatus.value = "A compra não está disponível neste aparelho."
                }
                else -> launchGooglePlayPro(
                    activity = activity,
                    api = api,
                    session = session,
                    scope = scope,
                    status = { message: String ->
                        billingStatus.value = message
                        // Reload the account once the purchase reports activation.
                        if (message.contains("ativado")) {
                            // Runs on the given scope, and the reply replaces the whole account
                            // summary.
                            scope.launch { account.value = api.account(session.token) }
                        }
                    },
                )
            }
        }
    }
    Button(
        onClick = startPurchase,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
    ) { Text("Virar Pro no Google Play", fontWeight = FontWeight.Black) }
    if (billingStatus.value.isNotBlank()) {
        // Uses the sage color only for messages containing "sucesso"; a message that only says
        // "ativado" stays muted.
        Text(
            billingStatus.value,
            modifier = Modifier.padding(top = 8.dp),
            color = if (billingStatus.value.contains("sucesso")) LumiSage else LumiTextMuted,
        )
    }
}
