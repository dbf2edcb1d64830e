/*
 * Renders one filter chip for the season at a list index, marking it selected when its text equals
 * the shared selected-season state.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SeasonChipItem(private val items: List<String>, private val selectedSeason: MutableState<String?>) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val season = items[index]
        // A null selectedSeason.value matches no season, so no chip shows as selected.
        val selected = season == selectedSeason.value

        FilterChip(
            selected = selected,
            onClick = { selectSeason(season, selectedSeason) },
            label = { seasonChipLabel(season) },
            leadingIcon = { seasonChipIcon(season, selectedSeason) },
        )
    }
}
