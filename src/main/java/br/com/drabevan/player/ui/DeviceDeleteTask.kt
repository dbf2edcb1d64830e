/*
 * Deletes one remote device and then reloads the account summary into the shared Compose state,
 * wrapped as a suspend function value that a caller runs with a coroutine scope.
 */
package br.com.drabevan.player.ui

import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.AccountSummary
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteDevice
import kotlinx.coroutines.CoroutineScope

internal class DeviceDeleteTask(
    private val api: LumiApi,
    private val session: LumiSession,
    private val device: RemoteDevice,
    private val state: MutableState<AccountSummary?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Delete runs first so the later fetch sees the removal; if it throws, the reload is
        // skipped and the state keeps the old account.
        api.deleteDevice(session.token, device.id)
        // Reload the account so the device list reflects the removal
        setAccountCenterAccount(state, api.account(session.token))
    }
}
