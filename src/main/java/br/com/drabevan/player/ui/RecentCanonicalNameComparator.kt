package br.com.drabevan.player.ui

import br.com.drabevan.player.m3u.LogicalContent

internal class RecentCanonicalNameComparator : Comparator<LogicalContent> {
    /**
     * Sorts by canonicalName; compareValues places null names first.
     */
    override fun compare(a: LogicalContent, b: LogicalContent): Int = compareValues(a.canonicalName, b.canonicalName)
}
