/*
 * Loads a playlist's catalogue and shows it as a tabbed, scrolling screen. CatalogLoading reuses
 * the copy LumiApi kept in memory for the playlist URL, or loads it while reporting a percent and
 * a label, then hands the list to loaded. A retry bumps a counter that restarts the load.
 * CatalogScreen filters the list by the selected tab and the adult switch and groups it into
 * category sections. A second effect, which follows the filtered list, the history and
 * recentVersion, loads the extras read by the suggestion and history rows.
 */
package br.com.drabevan.player.ui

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.RemotePlaylist
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.auth.loadCatalog
import br.com.drabevan.player.m3u.LogicalContent

/** Loads a list's catalogue (or takes the copy kept in memory), with its progress and a retry on error. */
@Composable
internal fun CatalogLoading(api: LumiApi, playlist: RemotePlaylist, back: () -> Unit, loaded: (List<LogicalContent>) -> Unit) {
    var attempt by remember { mutableIntStateOf(0) }
    var progress by remember { mutableStateOf(0 to "Abrindo a lista…") }
    var error by remember { mutableStateOf<String?>(null) }
    // Changing attempt restarts this effect, which is how the retry button reruns the load. The
    // error is cleared first so the progress bar comes back.
    LaunchedEffect(playlist, attempt) {
        error = null
        // The kept copy is looked up by URL, so two playlists with the same URL share it. When a
        // copy exists, loadCatalog is not called and the progress keeps its initial value.
        val kept = LumiApi.rememberedCatalog(playlist.url)
        runCatching { kept ?: api.loadCatalog(playlist.url, false) { p, l -> progress = p to l } }
            .onSuccess(loaded).onFailure { error = it.message ?: "Não foi possível carregar a lista." }
    }
    Column(
        Modifier.fillMaxSize().background(LumiBackground).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(playlist.name, color = LumiText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        // Copied to a local because error is a delegated var, which Kotlin cannot smart-cast to
        // non-null.
        val message = error
        if (message == null) {
            // Progress arrives as a whole percent, so 45 fills 0.45 of the bar.
            LinearProgressIndicator(progress = { progress.first / 100f }, Modifier.fillMaxWidth(), color = LumiSage)
            Text("${progress.first}% · ${progress.second}", color = LumiTextMuted, modifier = Modifier.padding(top = 8.dp))
        } else {
            Text(message, color = MaterialTheme.colorScheme.error)
            Button(onClick = { attempt++ }, modifier = Modifier.padding(top = 12.dp)) { Text("Tentar novamente") }
        }
        TextButton(onClick = back) { Text("Voltar às listas") }
    }
}

/** Whether a content shows for this profile: "Adultos" groups only with the adult switch on. */
internal fun visibleFor(content: LogicalContent, adult: Boolean) =
    adult || !safeCatalogGroup(content).contains("Adultos")

/** The catalogue: the tabs Canais, Filmes and Séries, their rows and category sections. */
@Composable
internal fun CatalogScreen(
    api: LumiApi,
    profileId: String,
    all: List<LogicalContent>,
    history: List<RemoteProgress>,
    prefs: SharedPreferences,
    adult: Boolean,
    recentVersion: MutableIntState,
    tab: MutableState<String>,
    back: () -> Unit,
    openAccount: () -> Unit,
    open: (LogicalContent) -> Unit,
) {
    val shown = remember { mutableStateOf<List<LogicalContent>>(emptyList()) }
    val tabExtras = remember { mutableStateOf(MobileTabExtras()) }
    var sections by remember { mutableStateOf<List<Pair<String, List<LogicalContent>>>>(emptyList()) }
    // Keyed on all, the tab and the adult switch, so picking a chip or toggling adult rebuilds
    // shown and sections together. A content is kept when its safe group starts with
    // mobileCatalogTab's value for the tab and visibleFor allows it.
    LaunchedEffect(all, tab.value, adult) {
        shown.value = all.filter { safeCatalogGroup(it).startsWith(mobileCatalogTab(tab)) && visibleFor(it, adult) }
        sections = readyChunk(groupShownByCategory(shown))
    }
    // A separate effect because it depends on the result of the first one. It reruns when shown
    // changes, when the history changes, or when recentVersion is incremented.
    LaunchedEffect(shown.value, history, recentVersion.intValue) {
        tabExtras.value = loadMobileTabExtras(all, history, shown, tab, prefs, profileId)
    }
    LazyColumn(Modifier.fillMaxSize().background(LumiBackground).statusBarsPadding(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = back) { Text("Listas") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = openAccount) { Text("Conta") }
            }
        }
        // These helpers return a function over the LazyItemScope, which is invoked here with the
        // item's own scope.
        item { TabTitleItem(tab)(this) }
        item {
            Row(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selecting a chip only writes tab; the first effect then filters the list again.
                listOf("Canais", "Filmes", "Séries").forEach { name ->
                    FilterChip(selected = tab.value == name, onClick = { tab.value = name }, label = { Text(name) })
                }
            }
        }
        item { SuggestionsItem(api, open, tabExtras)(this) }
        item { ContinueRowItem(history, profileId, open, api, tabExtras)(this) }
        // The continue row of the other tabs; on Canais it still offers the films and series left unfinished.
        if (tab.value == "Canais") item { MobileCatalogRecentRow(all.filter { visibleFor(it, adult) }, history, prefs, profileId, api, open).invoke(this) }
        item { FavoritesRowItem(history, profileId, open, api, tabExtras)(this) }
        item { RecentlyWatchedRowItem(history, profileId, open, api, tabExtras)(this) }
        // Each section is keyed by its group name, so group names must be distinct within
        // sections, because a lazy list rejects repeated keys.
        sections.forEach { (group, items) ->
            item(key = "section:$group") {
                Column(Modifier.padding(top = 14.dp)) {
                    Text(categoryLabel(group), color = LumiText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
                    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The returned function adds its items into this LazyRow's scope.
                        RecentItemsRow(items, profileId, api, open)(this)
                    }
                }
            }
        }
    }
}
