/*
 * Draws one series row with an icon, the title, a group line, an optional watch-progress bar and a
 * play button. Progress comes from the shared watched list and is matched by content key. The bar
 * appears only when the matching record has a positive duration.
 */
package br.com.drabevan.player.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.drabevan.player.auth.RemoteProgress
import br.com.drabevan.player.m3u.LogicalContent

/**
 * content.entries must not be empty, because each first() call throws NoSuchElementException on an
 * empty list.
 */
@Composable
internal fun SeriesRow(
    context: Context,
    content: LogicalContent,
    watched: MutableState<List<RemoteProgress>>,
) {
    Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.PlayCircle, null, tint = LumiSage)

        Spacer(Modifier.width(12.dp))

        // Weight 1f gives the text column all the width left between the icon and the play button.
        Column(Modifier.weight(1f)) {
            Text(content.canonicalName, color = LumiText, fontWeight = FontWeight.Bold)

            // A null group still renders, as an empty line.
            Text(
                content.entries.first().group ?: "",
                color = LumiTextMuted,
            )

            // Progress is keyed by the first entry's tvg-id, falling back to the canonical name
            val p = watched.value.firstOrNull {
                it.contentKey == (content.entries.first().tvgId ?: content.canonicalName)
            }

            // A zero or negative duration skips the bar, so progressFraction is only called here
            // with a positive duration.
            p?.takeIf { it.durationMs > 0 }?.let { prog ->
                LinearProgressIndicator(
                    progress = { progressFraction(prog) },
                    modifier = Modifier.fillMaxWidth().padding(top = 7.dp),
                    color = LumiSage,
                )
            }
        }

        // A tap passes the context and the whole content to playSeries.
        IconButton(onClick = { playSeries(context, content) }) {
            seriesActionIcon()
        }
    }
}
