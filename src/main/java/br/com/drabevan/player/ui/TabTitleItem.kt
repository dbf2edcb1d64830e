/*
 * Draws the current tab's name as a heavy headline inside a lazy list, reading the title text from
 * shared mutable state.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class TabTitleItem(private val tabState: MutableState<String>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The 18 dp horizontal padding insets the title from both list edges. Changing
        // tabState.value recomposes the title.
        Text(tabState.value, modifier = Modifier.padding(horizontal = 18.dp), color = LumiText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
    }
}
