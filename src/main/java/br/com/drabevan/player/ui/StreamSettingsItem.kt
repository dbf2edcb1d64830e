/*
 * Renders a settings card where the user picks a stream format and a buffer length, writing each
 * choice to Compose state and to SharedPreferences. Tapping a format chip stores the choice at
 * once. The slider updates state on every drag and writes to preferences only when the user lets
 * go. The state holders come from the caller, so the card edits values the caller shares rather
 * than keeping its own.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class StreamSettingsItem(
    private val prefs: SharedPreferences,
    private val format: MutableState<String>,
    private val buffer: MutableFloatState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = LumiSurface,
        ) {
            Column(Modifier.padding(18.dp)) {
                Text(
                    "Formato da transmissão",
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Each value is saved under key "format" exactly as written, and selection is
                    // checked against that value. Only the chip label shortens "MPEG-TS" to "TS".
                    listOf("AUTO", "HLS", "MPEG-TS").forEach { v ->
                        FilterChip(
                            selected = selectedFormat(format) == v,
                            onClick = {
                                setSelectedFormat(format, v)
                                prefs.edit().putString("format", v).apply()
                            },
                            label = { Text(if (v == "MPEG-TS") "TS" else v) },
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The slider below spans 10 to 90 with 7 intermediate steps, so it has nine stops
                // 10 seconds apart (10, 20, … 90). The label truncates with toInt, the same
                // integer that is saved under "buffer".
                Text(
                    "Buffer: ${bufferSeconds(buffer).toInt()} segundos",
                    fontWeight = FontWeight.Bold,
                )
                // The buffer is only persisted once the user releases the slider.
                Slider(
                    value = bufferSeconds(buffer),
                    onValueChange = { setBufferSeconds(buffer, it) },
                    onValueChangeFinished = {
                        prefs.edit().putInt("buffer", bufferSeconds(buffer).toInt()).apply()
                    },
                    valueRange = 10f..90f,
                    steps = 7,
                )
                // Helper text in the muted color explains the buffer trade-off, in Portuguese like
                // the other labels.
                Text(
                    "Aumente se a conexão oscilar; diminua para iniciar mais rápido.",
                    color = LumiTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
