/*
 * Groups entries under one canonical name and derives their distinct qualities and audio variants.
 */
package br.com.drabevan.player.m3u

import java.io.Serializable

data class LogicalContent(val canonicalName: String, val entries: List<M3uEntry>) : Serializable {

    /**
     * Computed once when the object is built and ordered by descending rank, so FHD (3) comes
     * before SD (1).
     */
    val qualities: List<StreamQuality> =
        entries.map { it.quality }.distinct().sortedByDescending { it.rank }

    /**
     * Duplicates are removed, and the order in which variants first appear is kept.
     */
    val audioVariants: List<AudioVariant> =
        entries.map { it.audioVariant }.distinct()
}
