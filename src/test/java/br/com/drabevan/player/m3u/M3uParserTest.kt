/*
 * Tests M3uParser on its own. parse turns M3U text into entries, and canonicalize cleans display
 * names. fromFields builds a single entry and detects its quality, audio, codec and group. group
 * merges the variants of a name, and alphabeticalKey orders group names. The cases show the rules
 * the parser keeps, such as a group gaining a kind prefix taken from the URL path.
 */
package br.com.drabevan.player.m3u

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3uParserTest {
    @Test fun parseReadsEntriesAndSkipsBrokenOnes() {
        // The text starts with a BOM and mixes CRLF and LF endings; the entry with no URL before
        // the next EXTINF and the one with a file URL are expected to be dropped.
        val text = "\uFEFF#EXTM3U\r\n" +
            "#EXTINF:-1 tvg-id=\"globo.br\" tvg-logo=\"http://img/g.png\" group-title=\"Canais | Abertos\",Foo, Globo SP HD\r\n" +
            "http://host/live/u/p/1.ts\r\n" +
            "#EXTINF:-1,Sem URL\r\n" +
            "#EXTINF:-1 tvg-name=\"Pelo Nome\",\n" +
            "http://host/movie/u/p/2.mp4\n" +
            "#EXTINF:-1,Arquivo Local\n" +
            "file:///sdcard/a.ts\n"
        val entries = M3uParser.parse(text)
        // The title after the last comma becomes the name, and an empty title falls back to
        // tvg-name.
        assertEquals(listOf("Globo SP HD", "Pelo Nome"), entries.map { it.originalName })
        val globo = entries[0]
        assertEquals("Globo SP", globo.canonicalName)
        assertEquals("globo.br", globo.tvgId)
        assertEquals("http://img/g.png", globo.logoUrl)
        // The " | " separator becomes " • ", and a live path adds the "Canais" kind.
        assertEquals("Canais • Abertos", globo.group)
        assertEquals(StreamQuality.HD, globo.quality)
        // A movie path with no group-title still gets the "Filmes" group.
        assertEquals("Filmes", entries[1].group)
    }

    @Test fun canonicalizeStripsTagsRestoresAccentsAndTitleCases() {
        assertEquals("Ação", M3uParser.canonicalize("Acao FHD [LEG]"))
        assertEquals("Canal Ação", M3uParser.canonicalize("CANAL ACAO HD"))
        assertEquals("HBO Family", M3uParser.canonicalize("HBO FAMILY 4K"))
        // Abbreviations such as "TC" expand, and codec tags such as H265 are stripped from the
        // name.
        assertEquals("Telecine Premium", M3uParser.canonicalize("TC PREMIUM H265"))
    }

    @Test fun detectsQualityAudioCodecAndGroupThroughFromFields() {
        val uhd = M3uParser.fromFields("Filme X UHD DUAL", "http://h/movie/u/p/9.mkv", "Ação", null, "9")
        assertEquals(StreamQuality.UHD, uhd.quality)
        assertEquals(AudioVariant.DUAL, uhd.audioVariant)
        assertEquals("Filmes • Ação", uhd.group)
        val leg = M3uParser.fromFields("Série Y HEVC", "lumi-series://item?id=1", "Legendados", null, null)
        assertEquals(AudioVariant.SUBTITLED, leg.audioVariant)
        assertEquals("H265", leg.codecHint)
        assertEquals("Séries • Legendados", leg.group)
        val adult = M3uParser.fromFields("Canal XXX", "http://h/live/u/p/3.ts", "Adultos", null, null)
        assertEquals("Canais • Adultos", adult.group)
        // With no kind in the URL path and no group-title, the entry has no group.
        assertNull(M3uParser.fromFields("Qualquer", "http://h/x", null, null, null).group)
    }

    @Test fun groupMergesVariantsBestQualityFirst() {
        val entries = listOf(
            M3uParser.fromFields("ESPN SD", "http://h/live/u/p/1.ts", "Esportes", null, null),
            M3uParser.fromFields("ESPN FHD", "http://h/live/u/p/2.ts", "Esportes FHD", "http://logo", null),
            M3uParser.fromFields("ESPN", "http://h/movie/u/p/3.mp4", "Esportes", null, null),
        )
        val groups = M3uParser.group(entries)
        // Only the two live entries merge; the movie with the same name stays apart as another
        // kind.
        assertEquals(2, groups.size)
        val channel = groups.first { it.entries.size == 2 }
        // Entries sort best quality first, so entries[1] is the SD one; it keeps its own group but
        // takes the FHD variant's logo.
        assertEquals(listOf(StreamQuality.FHD, StreamQuality.SD), channel.qualities)
        assertEquals("Canais • Esportes", channel.entries[1].group)
        assertEquals("http://logo", channel.entries[1].logoUrl)
    }

    @Test fun alphabeticalKeyPutsTodaysEventsFirstAndAdultLast() {
        val names = listOf("Adultos", "Zebra", "123 Canal", "Jogos de Hoje", "Ábaco")
        // Today's events lead, accents do not change letter order, names starting with a digit
        // follow the letters, and the adult group comes last.
        assertEquals(listOf("Jogos de Hoje", "Ábaco", "Zebra", "123 Canal", "Adultos"), names.sortedBy(M3uParser::alphabeticalKey))
    }
}
