/*
 * Small pieces for the series screen: the season chip's label and check icon, the fraction for a
 * progress bar, and the play action. Playing an episode only stores it in the shared
 * [requestedEpisode] state.
 */
package br.com.drabevan.player.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent

/** The episode that a series screen asked to play; the signed-in app opens the player on it. */
internal val requestedEpisode = mutableStateOf<LogicalContent?>(null)

internal fun selectSeason(season: String, selectedSeason: MutableState<String?>) { selectedSeason.value = season }

@Composable
internal fun seasonChipLabel(season: String) = Text("Temporada $season")

@Composable
internal fun seasonChipIcon(season: String, selectedSeason: MutableState<String?>) {
    // Only the selected season's chip gets the check mark; with no season selected, no chip gets
    // one.
    if (season == selectedSeason.value) Icon(Icons.Filled.Check, null)
}

/**
 * For example, 2_500 of 10_000 ms gives 0.25; a position past the duration is clamped to 1.
 */
internal fun progressFraction(progress: RemoteProgress): Float =
    (progress.positionMs.toFloat() / progress.durationMs).coerceIn(0f, 1f)

internal fun playSeries(context: Context, content: LogicalContent) { requestedEpisode.value = content }

@Composable
internal fun seriesActionIcon() = Icon(Icons.Filled.PlayArrow, "Assistir", tint = LumiSage)
