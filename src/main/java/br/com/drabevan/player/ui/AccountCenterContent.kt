/*
 * Builds the account-center screen in Compose: a top bar with back and logout, then a lazy list of
 * account sections followed by channel, movie and series histories. AccountCenterContent keeps no
 * state of its own. Every mutable state and callback comes from the caller and is handed to the
 * section item that reads or writes it, so edits flow back through those shared MutableState
 * objects. The movie and series histories are rebuilt on each composition by matching local
 * progress entries against the catalog's byKey map. AccountCenterPanelContent shows the plan,
 * lists the devices with a remove action and, off TV, offers TV pairing.
 */
package br.com.drabevan.player.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.AccountSummary
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Conteúdo da central de conta: barra com voltar e sair, seguida da lista
 * de seções de configuração e dos históricos de canais, filmes e séries.
 */
internal class AccountCenterContent(
    private val profile: RemoteProfile,
    private val switchProfile: () -> Unit,
    private val scope: CoroutineScope,
    private val api: LumiApi,
    private val session: LumiSession,
    private val isTv: Boolean,
    private val ctx: Context,
    private val prefs: SharedPreferences,
    private val localHistory: MutableState<List<RemoteProgress>>,
    private val catalogData: State<AccountCatalogData>,
    private val open: (LogicalContent) -> Unit,
    private val back: () -> Unit,
    private val logout: () -> Unit,
    private val account: MutableState<AccountSummary?>,
    private val pairCode: MutableState<TextFieldValue>,
    private val pairStatus: MutableState<String>,
    private val pairDialog: MutableState<Boolean>,
    private val billingStatus: MutableState<String>,
    private val adult: MutableState<Boolean>,
    private val adultPin: MutableState<String>,
    private val adultPinConfirm: MutableState<String>,
    private val adultPinDialog: MutableState<Boolean>,
    private val format: MutableState<String>,
    private val buffer: MutableFloatState,
    private val recentVersion: MutableIntState,
) {
    /**
     * Declared as an operator so the caller composes the screen with content(). It reads
     * account.value, catalogData.value and localHistory.value, so a change to any of them
     * recomposes and rebuilds the list below.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .background(LumiBackground)
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = back) {
                    Icon(Icons.Outlined.ArrowBack, contentDescription = "Voltar")
                }
                Text("Perfil e configurações", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                // The weighted spacer takes all the leftover width, which pushes the Sair button
                // to the right edge of the bar.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = logout) { Text("Sair") }
            }
            LazyColumn(
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item { accountCenterProfileHeader(profile, switchProfile) }
                item { accountCenterWhatsappSection() }
                item {
                    // Gets the pairing code, status and dialog states, so the pairing flow shares
                    // them with whoever owns these MutableState objects.
                    AccountCenterSurfaceItem(
                        isTv = isTv,
                        scope = scope,
                        api = api,
                        session = session,
                        account = account,
                        pairCode = pairCode,
                        pairStatus = pairStatus,
                        pairDialog = pairDialog,
                    )
                }
                // The billing item appears only when the plan is exactly "free". A summary that is
                // still null, or any other plan, hides it.
                if (account.value?.plan == "free") {
                    item {
                        AccountCenterBillingItem(
                            ctx = ctx,
                            api = api,
                            session = session,
                            scope = scope,
                            account = account,
                            billingStatus = billingStatus,
                        )
                    }
                }
                item { accountCenterSectionHeader("Conteúdo e segurança", "Preferências gerais do perfil atual.") }
                item {
                    AccountCenterAdultItem(
                        profile = profile,
                        prefs = prefs,
                        adult = adult,
                    )
                }
                // Perfis infantis não recebem a seção de criação/troca do PIN adulto.
                if (!profile.isChild) {
                    item {
                        accountCenterAdultPinSection(
                            adultPin = adultPin,
                            adultPinConfirm = adultPinConfirm,
                            adultPinDialog = adultPinDialog,
                            prefs = prefs,
                        )
                    }
                }
                item { accountCenterSectionHeader("Player", "Reprodução, formato e buffer usados ao abrir vídeos.") }
                item {
                    // Section items are built as objects and then invoked with the LazyItemScope
                    // receiver (this). The same construct-then-invoke pattern is used for the
                    // history rows below.
                    StreamSettingsItem(
                        prefs = prefs,
                        format = format,
                        buffer = buffer,
                    )(this)
                }
                item { AccountCenterHistoryItem(scope, api, session, profile, localHistory)(this) }
                // The catalog is read once, so the channel, movie and series groups are all built
                // from the same snapshot.
                val accountCenterCatalogData = catalogData.value
                val channelHistory = accountCenterCatalogData.channels
                if (channelHistory.isNotEmpty()) {
                    // Each history group uses a fixed header key and a row-key prefix such as
                    // "channel:". This keeps a content key that occurs in more than one group from
                    // clashing within the single LazyColumn.
                    item(key = "history_header_channels") { accountCenterHistoryHeader("Históricos de canais", "Últimos canais assistidos") }
                    items(
                        count = channelHistory.size,
                        key = { "channel:${contentKey(channelHistory[it])}" },
                        itemContent = { i -> ContentHistoryItem(channelHistory, api, prefs, open, recentVersion)(this, i) },
                    )
                }
                // A progress entry counts as a movie when its catalog item's first entry has a
                // group starting with "Filmes". For example, a group of "Filmes Ação" is included.
                // A key missing from byKey gives an empty group and is dropped, because "" does
                // not start with "Filmes".
                val movieHistory = localHistory.value.filter { progress ->
                    val content = accountCenterCatalogData.byKey[progress.contentKey]
                    val group = content?.entries?.first()?.group.orEmpty()
                    group.startsWith("Filmes")
                }
                // Unlike movies, a key not found in the catalog falls back to the
                // "episode_parent_<key>" preference. That preference holds another catalog key,
                // which is then looked up. For example, a progress key "ep1" whose parent
                // preference is "show9" is kept when byKey["show9"] has a group starting with
                // "Séries".
                val seriesHistory = localHistory.value.filter { progress ->
                    val content = accountCenterCatalogData.byKey[progress.contentKey]
                        ?: prefs.getString("episode_parent_${progress.contentKey}", null)?.let { accountCenterCatalogData.byKey[it] }
                    val group = content?.entries?.first()?.group.orEmpty()
                    group.startsWith("Séries")
                }
                if (movieHistory.isNotEmpty()) {
                    item(key = "history_header_movies") { accountCenterHistoryHeader("Históricos de filmes", "Filmes recentes") }
                    items(
                        count = movieHistory.size,
                        key = { "movie:${movieHistory[it].contentKey}" },
                        itemContent = { i -> ProgressHistoryItem(movieHistory, api, scope, session, profile, localHistory, open, catalogData)(this, i) },
                    )
                }
                // Series rows go to HistoryItemsContent, which also receives prefs, while movie
                // rows use ProgressHistoryItem. Entries matching neither prefix appear in neither
                // list.
                if (seriesHistory.isNotEmpty()) {
                    item(key = "history_header_series") { accountCenterHistoryHeader("Históricos de séries", "Episódios assistidos") }
                    items(
                        count = seriesHistory.size,
                        key = { "series:${seriesHistory[it].contentKey}" },
                        itemContent = { i -> HistoryItemsContent(seriesHistory, prefs, api, scope, session, profile, localHistory, open, catalogData)(this, i) },
                    )
                }
            }
        }
    }
}

/**
 * Shows the account's plan and connected devices from accountState, lets each device be removed
 * remotely, and on non-TV devices opens TV pairing by resetting the shared pairing states.
 */
@Composable
internal fun AccountCenterPanelContent(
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
        val plan = accountState.value?.plan
        // Any plan other than "free", including a null summary that has not loaded yet, shows the
        // PRO label.
        Text(if (plan == "free") "Plano gratuito com anúncios" else "LUMI PRO · R$ 29,90/ano", fontWeight = FontWeight.Bold)
        // The count falls back to 0 when the summary or its device list is null. For example, a
        // free plan with one device reads "1 de 2 aparelhos conectados". A null summary reads "0
        // aparelhos conectados · sem limite", because a null plan is not "free".
        Text("${accountState.value?.devices?.size ?: 0}${if (plan == "free") " de 2 aparelhos conectados" else " aparelhos conectados · sem limite"}", color = LumiTextMuted)
        // With no summary or no device list, no device rows are drawn.
        accountState.value?.devices?.forEach { device ->
            Row(Modifier.fillMaxWidth().padding(top = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(device.name, fontWeight = FontWeight.SemiBold)
                    Text(device.platform, color = LumiTextMuted, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = {
                    // Remove the device remotely, then reload the account summary.
                    scope.launch {
                        // A failed deletion is swallowed by runCatching, and the reload below
                        // still runs. The list therefore shows whatever the server reports
                        // afterwards.
                        runCatching { api.deleteDevice(session.token, device.id) }
                        // A failed reload keeps the summary already shown.
                        accountState.value = runCatching { api.account(session.token) }.getOrDefault(accountState.value)
                    }
                }) {
                    Text("Remover")
                }
            }
        }
        // Pairing is started only from a non-TV device. On a TV this button is never shown.
        if (!isTv) {
            Spacer(Modifier.height(14.dp))
            // The code and status are cleared before the dialog flag is set, so a reopened dialog
            // does not show the previous attempt's text.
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
