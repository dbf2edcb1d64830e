/*
 * Orders catalogue contents by canonicalName using compareValues, the natural order of that value.
 */
package br.com.drabevan.player.ui

import br.com.drabevan.player.m3u.LogicalContent

internal class CanonicalNameComparator : Comparator<LogicalContent> {
    /**
     * Sorts by canonicalName.
     */
    override fun compare(a: LogicalContent, b: LogicalContent): Int = compareValues(a.canonicalName, b.canonicalName)
}
