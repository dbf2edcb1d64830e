/*
 * Wraps the account center panel in a full-width rounded surface as one lazy-list item. The
 * account, pairing code, pairing status and pairing-dialog states pass through unchanged, so the
 * panel reads and writes the caller's own state holders.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.AccountSummary
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.AccountCenterSurfaceItem(
    isTv: Boolean,
    account: MutableState<AccountSummary?>,
    scope: CoroutineScope,
    api: LumiApi,
    session: LumiSession,
    pairCode: MutableState<TextFieldValue>,
    pairStatus: MutableState<String>,
    pairDialog: MutableState<Boolean>,
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = LumiSurface) {
        // Nothing is fetched or checked here; isTv, the api, the session and the scope given by
        // the caller are handed straight to the panel, with only the state parameter names gaining
        // a State suffix.
        AccountCenterPanelContent(
            isTv = isTv,
            accountState = account,
            scope = scope,
            api = api,
            session = session,
            pairCodeState = pairCode,
            pairStatusState = pairStatus,
            pairDialogState = pairDialog,
        )
    }
}
