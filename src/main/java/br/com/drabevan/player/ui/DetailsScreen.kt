/*
 * Shows one movie or series, keyed on the first entry of the content. On each new content it loads
 * the information off the main thread and fills a blank plot from two metadata look-ups, the
 * backend's first. For a series it then fetches the episodes and selects the first episode's
 * season. The favourite mark is kept in the given SharedPreferences under "favorite_" plus the
 * content key, and every toggle bumps recentVersion so state keyed on it is rebuilt. Seasons come
 * from the episode groups, and only the selected season's episodes are listed.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.ContentInfo
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.auth.fetchSeriesEpisodes
import br.com.drabevan.player.auth.loadContentInfo
import br.com.drabevan.player.auth.primaryOverviewMetadata
import br.com.drabevan.player.auth.publicOverviewMetadata
import br.com.drabevan.player.m3u.LogicalContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The details of a movie or a series: its information, a favourite toggle, play or its seasons and episodes. */
@Composable
internal fun DetailsScreen(
    api: LumiApi,
    content: LogicalContent,
    prefs: SharedPreferences,
    history: MutableState<List<RemoteProgress>>,
    recentVersion: MutableIntState,
    back: () -> Unit,
    play: (LogicalContent) -> Unit,
) {
    val context = LocalContext.current
    val entry = content.entries.first()
    val isSeries = entry.url.startsWith("lumi-series://")
    val key = contentKey(content)
    // Each state below is remembered per content, so opening another content starts over with no
    // plot, no episodes and no season, and rereads the favourite flag.
    var info by remember(content) { mutableStateOf<ContentInfo?>(null) }
    var episodes by remember(content) { mutableStateOf<List<LogicalContent>>(emptyList()) }
    // With a tvg-id "cnn.br" the flag is read from "favorite_cnn.br"; a content never marked reads
    // false.
    var favorite by remember(content) { mutableStateOf(prefs.getBoolean("favorite_$key", false)) }
    // Kept as a state holder rather than a delegated var, because the season chips receive it and
    // may change it.
    val season = remember(content) { mutableStateOf<String?>(null) }
    // Keyed on content, so showing another content cancels a look-up still running and starts a
    // new one.
    LaunchedEffect(content) {
        val loaded = withContext(Dispatchers.IO) { loadContentInfo(entry.url) }
        // A blank plot is completed from the metadata look-ups, the backend's own first.
        info = if (loaded.plot.isNotBlank()) loaded else {
            // A primary result is used only if its plot is not blank; otherwise the public look-up
            // is taken as it comes, which may be null.
            val fallback = api.primaryOverviewMetadata(content.canonicalName, isSeries)?.takeIf { it.plot.isNotBlank() }
                ?: api.publicOverviewMetadata(content.canonicalName, isSeries)
            fallback?.let {
                // The plot comes from the fallback, and the other fields only fill blanks: a
                // loaded year "2019" stays, a blank genre takes the fallback's. Poster, backdrop
                // and rating stay as loaded.
                loaded.copy(plot = it.plot, genre = loaded.genre.ifBlank { it.genre }, year = loaded.year.ifBlank { it.year },
                    cast = loaded.cast.ifEmpty { it.cast }, director = loaded.director.ifBlank { it.director })
            } ?: loaded
        }
        if (isSeries) {
            // A failed fetch gives an empty list, which hides both the season chips and the
            // episode rows.
            episodes = runCatching { withContext(Dispatchers.IO) { fetchSeriesEpisodes(entry.url) } }.getOrDefault(emptyList())
            // Null when there are no episodes.
            season.value = episodes.firstOrNull()?.let(::seasonOf)
        }
    }
    BackHandler(onBack = back)
    // Seasons keep the order in which they first appear. An episode whose group lacks "Temporada "
    // gets its whole group as its season label.
    val seasons = episodes.map(::seasonOf).distinct()
    LazyColumn(Modifier.fillMaxSize().background(LumiBackground).statusBarsPadding(), contentPadding = PaddingValues(18.dp)) {
        item {
            Row {
                TextButton(onClick = back) { Text("Voltar") }
            }
            Row {
                // Falls back to the playlist logo while the information is loading or has no
                // poster.
                Poster(info?.poster ?: entry.logoUrl, content.canonicalName, 120.dp, 170.dp)
                Column(Modifier.padding(start = 14.dp).weight(1f)) {
                    Text(content.canonicalName, color = LumiText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
                    // Null and blank parts are dropped and the rating gets a star: year "2019",
                    // genre "" and rating "7.5" give "2019 · ★ 7.5".
                    Text(listOfNotNull(info?.year, info?.genre, info?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" })
                        .filter { it.isNotBlank() }.joinToString(" · "), color = LumiTextMuted)
                    info?.director?.takeIf { it.isNotBlank() }?.let { Text("Direção: $it", color = LumiTextMuted) }
                    // The new value is written asynchronously with apply, and recentVersion is
                    // bumped so other screens keyed on it refresh.
                    IconButton(onClick = {
                        favorite = !favorite
                        prefs.edit().putBoolean("favorite_$key", favorite).apply()
                        recentVersion.intValue++
                    }) {
                        Icon(if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            if (favorite) "Remover dos favoritos" else "Favoritar", tint = LumiSage)
                    }
                }
            }
            // Shows the placeholder only while nothing is loaded; a loaded but blank plot shows as
            // empty text.
            Text(info?.plot ?: "Carregando…", color = LumiText, modifier = Modifier.padding(vertical = 12.dp))
            if (!isSeries) Button(onClick = { play(content) }) { Text("Assistir") }
        }
        val cast = info?.cast.orEmpty()
        if (cast.isNotEmpty()) item {
            Text("Elenco", color = LumiText, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(cast.size) { i ->
                    Column(Modifier.width(80.dp)) {
                        // Null when there is no photo map or no photo for that name.
                        Poster(info?.castPhotos?.get(cast[i]), cast[i], 80.dp, 100.dp)
                        Text(cast[i], color = LumiTextMuted, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        if (seasons.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 10.dp)) {
                items(seasons.size) { i -> SeasonChipItem(seasons, season).invoke(this, i) }
            }
        }
        // While the season is null nothing matches, since seasonOf always returns a string.
        val shown = episodes.filter { seasonOf(it) == season.value }
        items(shown.size) { i -> SeriesRow(context, shown[i], history) }
    }
}

/** The season of an episode from its group, e.g. "Séries • Temporada 2" gives "2". */
private fun seasonOf(episode: LogicalContent) = safeCatalogGroup(episode).substringAfter("Temporada ")
