/*
 * Orders RemotePlaylist entries by the key that M3uParser.alphabeticalKey derives from each name.
 */
package br.com.drabevan.player.auth

import br.com.drabevan.player.m3u.M3uParser
import kotlin.comparisons.compareValues

class PlaylistNameComparator : Comparator<RemotePlaylist> {
    override fun compare(a: RemotePlaylist, b: RemotePlaylist) =
        compareValues(M3uParser.alphabeticalKey(a.name), M3uParser.alphabeticalKey(b.name))
}
