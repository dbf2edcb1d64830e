/*
 * Shows the suggestions carousel for a lazy list item, taking its entries from the suggestions
 * field of the shared tab extras.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.m3u.LogicalContent

internal class SuggestionsItem(private val api: LumiApi, private val open: (LogicalContent) -> Unit, private val tabExtrasState: MutableState<MobileTabExtras>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Unlike the rows, this call passes no history or profile id.
        SuggestionCarousel("Sugestões para você", tabExtrasState.value.suggestions, api, open)
    }
}
