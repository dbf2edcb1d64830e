package br.com.drabevan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SeasonChipItem(private val items: List<Any?>, private val selectedSeason: MutableState<String?>) {
    @Composable
    fun invoke(p1: LazyItemScope, p2: Int) {
        // Every item must be a String; anything else, including null, throws on the cast.
        val s = p1.run { items[p2] } as String
        // When no season is selected (null), no chip is marked.
        val selected = s == selectedSeason.value

        FilterChip(
            selected = selected,
            onClick = { selectSeason(s, selectedSeason) },
            label = { seasonChipLabel(s) },
            leadingIcon = { seasonChipIcon(s, selectedSeason) },
        )
    }
}
