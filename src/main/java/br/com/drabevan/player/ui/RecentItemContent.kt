/*
 * Draws the MediaCard for one row position: it takes items[i], passes profileId and api through,
 * and wires the click to open that content. The click handler is a bound RecentCardClick
 * reference, remembered per open and content pair so recomposition reuses it.
 */
package br.com.drabevan.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import br.com.drabevan.player.auth.LumiApi
import br.com.drabevan.player.m3u.LogicalContent

internal class RecentItemContent(
    private val items: List<LogicalContent>,
    private val profileId: String,
    private val api: LumiApi,
    private val open: (LogicalContent) -> Unit
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val content = items[i]
        val onClick = remember(open, content) { RecentCardClick(open, content)::invoke }
        MediaCard(
            content = content,
            progressOnly = false,
            continueProgress = null,
            profileId = profileId,
            api = api,
            onClick = onClick
        )
    }
}
