/*
 * Runs the signed-in navigation. Until a profile is chosen the profile picker is shown; after
 * that, one when-chain picks the screen from the state held in SignedInProfile. The order of that
 * chain sets the priority: no playlist shows the playlists, no catalog shows the loading screen, a
 * playing item comes before the account centre, which comes before details, and the catalogue is
 * shown last. Each profile's marks (recent channels, episode parents, favourites, the adult
 * switch) live in a SharedPreferences file named after the profile id. The progress history is
 * fetched again whenever a catalog is loaded and nothing is playing.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.LumiSession
import br.com.drabevan.player.auth.RemotePlaylist
import br.com.drabevan.player.auth.RemoteProfile
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** The signed-in app: the profile picker, then the chosen profile's screens. */
@Composable
fun LumiSignedInApp(
    isTv: Boolean,
    session: LumiSession,
    api: LumiApi,
    onSessionUpdate: (LumiSession) -> Unit,
    onSignOut: () -> Unit,
) {
    // Clearing the profile removes SignedInProfile from composition, so its remembered playlist,
    // catalog and screens are dropped, and the next profile starts at its playlists.
    var profile by remember { mutableStateOf<RemoteProfile?>(null) }
    // Copied into a val so the null check smart-casts, which a delegated var does not allow.
    val chosen = profile
    if (chosen == null) {
        ProfilePicker(session, api, onSignOut) { profile = it }
        return
    }
    SignedInProfile(isTv, session, api, chosen, switchProfile = { profile = null }, onSignOut)
}

/** The screens of one profile: lists, their catalogue, details, the player and the account centre. */
@Composable
private fun SignedInProfile(
    isTv: Boolean,
    session: LumiSession,
    api: LumiApi,
    profile: RemoteProfile,
    switchProfile: () -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Profile id "p1" gives the file "lumi_profile_p1"; the file is reopened only when the profile
    // changes.
    val prefs = remember(profile) { context.getSharedPreferences("lumi_profile_${profile.id}", Context.MODE_PRIVATE) }
    var playlist by remember { mutableStateOf<RemotePlaylist?>(null) }
    // Unlike playlist, this is not cleared on back, so the playlists screen still receives the
    // list used last.
    var lastUsed by remember { mutableStateOf<RemotePlaylist?>(null) }
    var catalog by remember { mutableStateOf<List<LogicalContent>?>(null) }
    var details by remember { mutableStateOf<LogicalContent?>(null) }
    // The content to play, paired with its series key for an episode, or null for channels and
    // movies.
    var playing by remember { mutableStateOf<Pair<LogicalContent, String?>?>(null) }
    var accountCenter by remember { mutableStateOf(false) }
    val history = remember { mutableStateOf<List<RemoteProgress>>(emptyList()) }
    val recentVersion = remember { mutableIntStateOf(0) }
    val tab = remember { mutableStateOf("Canais") }
    // The catalogue gets this only for profiles that are not children; the account centre gets the
    // state itself.
    val adult = remember(profile) { mutableStateOf(prefs.getBoolean("adult", false)) }
    val all = catalog
    // Reruns when the profile, the catalog or playing changes, so closing the player reloads
    // progress. A failed request keeps the history already shown.
    LaunchedEffect(profile, all, playing) {
        if (all != null && playing == null) history.value = runCatching { api.historyFor(session.token, profile.id) }.getOrDefault(history.value)
    }
    // Reading the value during composition makes this screen recompose when an episode is
    // requested.
    val episode = requestedEpisode.value
    // An episode is played only while a series is open in details. Its parent is stored under
    // "episode_parent_" plus the episode key, and the request is then reset to null even when
    // nothing was played, so a request made without open details is dropped.
    LaunchedEffect(episode) {
        val series = details
        if (episode != null && series != null) {
            prefs.edit().putString("episode_parent_${contentKey(episode)}", contentKey(series)).apply()
            playing = episode to contentKey(series)
        }
        requestedEpisode.value = null
    }
    // Groups starting with "Canais" are played at once and stamped as recent: "Canais • Notícias"
    // plays, "Filmes • Ação" opens details.
    val open: (LogicalContent) -> Unit = { content ->
        if (safeCatalogGroup(content).startsWith("Canais")) {
            prefs.edit().putLong("recent_${contentKey(content)}", System.currentTimeMillis()).apply()
            recentVersion.intValue++
            playing = content to null
        } else {
            details = content
        }
    }
    val list = playlist
    val play = playing
    val shownDetails = details
    // Branch order matters: a playing item hides the account centre and details without clearing
    // them, so closing the player goes back to whichever was open.
    when {
        list == null -> PlaylistsScreen(isTv, api, session, lastUsed, header = {
            Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Minhas listas", color = LumiText, style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                TextButton(onClick = switchProfile) { Text("Trocar perfil") }
                TextButton(onClick = onSignOut) { Text("Sair") }
            }
        }) { playlist = it; lastUsed = it }
        // The catalog stays null until loading hands it over; back from the loading screen returns
        // to the lists.
        all == null -> CatalogLoading(api, list, back = { playlist = null }) { catalog = it }
        // Closing clears playing, which reruns the history effect.
        play != null -> PlayerScreen(api, session, profile, play.first, prefs, play.second) { playing = null }
        accountCenter -> {
            BackHandler { accountCenter = false }
            // Rebuilt when the catalog or recentVersion changes. For contents with the same key,
            // associateBy keeps the last one. Channels are only those with a recent stamp above 0,
            // newest first.
            val catalogData = remember(all, recentVersion.intValue) {
                mutableStateOf(AccountCatalogData(
                    byKey = all.associateBy(::contentKey),
                    channels = all.filter { safeCatalogGroup(it).startsWith("Canais") && prefs.getLong("recent_${contentKey(it)}", 0L) > 0L }
                        .sortedByDescending { prefs.getLong("recent_${contentKey(it)}", 0L) },
                ))
            }
            // Opening a content from here closes the account centre first, then goes through the
            // same open rule as the catalogue.
            AccountCenter(isTv, session, api, profile, prefs, history, catalogData, adult, recentVersion, scope,
                switchProfile = switchProfile, open = { accountCenter = false; open(it) }, back = { accountCenter = false }, logout = onSignOut)
        }
        // Contents played from details carry no series key. Back from the catalogue clears both
        // playlist and catalog, so reopening a list loads it again.
        shownDetails != null -> DetailsScreen(api, shownDetails, prefs, history, recentVersion, back = { details = null }) { playing = it to null }
        else -> CatalogScreen(api, profile.id, all, history.value, prefs, adult.value && !profile.isChild, recentVersion, tab,
            back = { playlist = null; catalog = null }, openAccount = { accountCenter = true }, open = open)
    }
}

/**
 * Lists the account's profiles and lets the user pick one, delete one or create a new one, with
 * every error shown above the list.
 */
@Composable
private fun ProfilePicker(session: LumiSession, api: LumiApi, onSignOut: () -> Unit, choose: (RemoteProfile) -> Unit) {
    val scope = rememberCoroutineScope()
    var profiles by remember { mutableStateOf<List<RemoteProfile>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Fetched once per session; on failure profiles stays null and the list shows empty.
    LaunchedEffect(session) {
        runCatching { api.profiles(session.token) }.onSuccess { profiles = it }.onFailure { error = it.message }
    }
    Column(Modifier.fillMaxSize().background(LumiBackground).statusBarsPadding().padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Quem está assistindo?", color = LumiText, style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            TextButton(onClick = onSignOut) { Text("Sair") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f)) {
            val list = profiles.orEmpty()
            items(list.size) { i ->
                val p = list[i]
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(16.dp)).background(LumiSurface)
                        .clickable { choose(p) }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(44.dp).clip(CircleShape).background(LumiSage), contentAlignment = Alignment.Center) {
                        Text(p.name.take(1).uppercase(), color = LumiBackground, fontWeight = FontWeight.Black)
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                        Text(p.name, color = LumiText, fontWeight = FontWeight.Bold)
                        if (p.isChild) Text("Infantil", color = LumiTextMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = {
                        scope.launch {
                            // Receives the list as it was at this composition along with a setter
                            // for the new list; a failure only shows its message.
                            runCatching { deleteProfileAndUpdate(api, session, p, { profiles = it }, list) }
                                .onFailure { error = it.message }
                        }
                    }) { Icon(Icons.Filled.Delete, "Excluir ${p.name}", tint = LumiTextMuted) }
                }
            }
        }
        TextButton(onClick = { adding = true }) { Text("Adicionar perfil") }
    }
    if (adding) {
        // Remembered inside the dialog branch, so the fields start empty each time the dialog
        // opens.
        var name by remember { mutableStateOf("") }
        var child by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("Novo perfil") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Nome do perfil") })
                    Spacer(Modifier.size(10.dp))
                    SettingSwitch("Perfil infantil", "Esconde conteúdo adulto", child, { child = it }, enabled = true)
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    scope.launch {
                        // The button is enabled only for a name that is not blank, and the name is
                        // trimmed before it is sent. On success the new profile is appended and
                        // the dialog closes; on failure the dialog stays open and the message
                        // appears behind it.
                        runCatching { api.createProfile(session.token, name.trim(), child) }
                            .onSuccess { profiles = profiles.orEmpty() + it; adding = false }
                            .onFailure { error = it.message }
                    }
                }) { Text("Criar") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancelar") } },
        )
    }
}
