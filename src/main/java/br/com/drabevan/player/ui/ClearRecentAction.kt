/*
 * Callback that removes the item's "recent_" preference, keyed by contentKey, then increments
 * recentVersion so readers of that counter recompose.
 */
package br.com.drabevan.player.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import br.com.drabevan.player.m3u.LogicalContent

internal class ClearRecentAction(
    private val prefs: SharedPreferences,
    private val item: LogicalContent,
    private val recentVersion: MutableIntState
) : () -> Unit {
    override fun invoke() { prefs.edit().remove("recent_${contentKey(item)}").apply(); recentVersion.intValue++ }
}
