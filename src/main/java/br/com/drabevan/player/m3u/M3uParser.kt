/*
 * Turns M3U playlist text into entries and then merges entries that name the same content into
 * logical contents. Every parse path pairs each #EXTINF line with the next non-comment line, and
 * parseEntry builds the entry from them. Building an entry cleans the display name with
 * canonicalize, assigns a "Type • Subgroup" group with standardizeGroup, and tags quality, audio
 * and codec. group then buckets those entries by a key built from media type and canonical name,
 * shares group and logo inside each bucket, and sorts the buckets with alphabeticalKey. The only
 * shared state is the precompiled regexes.
 */
package br.com.drabevan.player.m3u

import java.io.BufferedReader
import java.net.URI
import java.text.Normalizer
import java.util.Locale
import kotlin.math.exp

object M3uParser {
    /**
     * Captures key="value" pairs. Keys are word characters or hyphens, and a value runs to the
     * next double quote.
     */
    private val attributeRegex = Regex("([\\w-]+)=\"([^\"]*)\"")
    /**
     * Used at the very end of canonicalize to collapse every whitespace run to one space.
     */
    private val whitespaceRegex = Regex("\\s+")

    // Quality, codec and audio tags (with an optional separator) trailing a channel name as a
    // word of their own, so that "Individual" keeps its "dual".
    private val removableSuffixRegex = Regex(
        """(?ix)
        (?:\s*[\-|·|/]?\s*)
        \b(?:
          4[_\s-]*k|four[_\s-]*k|ultra[_\s-]*hd|uhd|fhd|full[_\s-]*hd|hd\+|hd²|hd2|hd|sd|
          h\.?265|hevc|h\.?264|
          legendad[oa]s?|leg|dublad[oa]s?|dub|dual|\bl\b
        )\s*$
        """
    )

    fun parse(text: String): List<M3uEntry> {
        return parseLines(text.lineSequence())
    }

    fun parse(reader: BufferedReader): List<M3uEntry> {
        // The reader is closed once the whole list has been built.
        return reader.use { parseLines(it.lineSequence()) }
    }

    /**
     * Works like parseLines but also reports progress. read adds one per line for the newline that
     * lineSequence drops.
     */
    fun parse(reader: BufferedReader, totalChars: Long, onProgress: (Float) -> Unit): List<M3uEntry> {
        val result = ArrayList<M3uEntry>()
        var pendingInfo: String? = null
        var read = 0L
        reader.use {
            for (line in it.lineSequence()) {
                read += line.length + 1L
                // trim does not strip a byte order mark, so it is removed separately once the line
                // has been trimmed.
                val clean = line.trim().removePrefix("\uFEFF")
                when {
                    // A later #EXTINF replaces an earlier one that had no URL yet. Blank lines and
                    // other # lines leave the pending info untouched.
                    clean.startsWith("#EXTINF", ignoreCase = true) -> pendingInfo = clean
                    clean.isEmpty() || clean.startsWith("#") -> Unit
                    pendingInfo != null -> {
                        // parseEntry returns null for unsupported schemes or blank names, yet the
                        // pending info is still cleared. A URL line with no #EXTINF before it is
                        // ignored.
                        parseEntry(pendingInfo, clean)?.let(result::add)
                        pendingInfo = null
                    }
                }
                // Without a total size, reading 6,000,000 characters gives 1 - e^-1, about 0.63.
                // Values stay at or below 0.98 until the final call sends exactly 1.
                if (result.size % 250 == 0) {
                    // Without a known size, approach 1 asymptotically as more characters are read.
                    val progress = if (totalChars > 0) read.toFloat() / totalChars
                    else 1f - exp(-read.toFloat() / 6_000_000f)
                    onProgress(progress.coerceIn(0f, 0.98f))
                }
            }
        }
        onProgress(1f)
        return result
    }

    /**
     * Has the same pairing rules as the progress variant, but reports nothing.
     */
    private fun parseLines(lines: Sequence<String>): List<M3uEntry> {
        val result = ArrayList<M3uEntry>()
        var pendingInfo: String? = null
        for (line in lines) {
            val clean = line.trim().removePrefix("\uFEFF")
            when {
                clean.startsWith("#EXTINF", ignoreCase = true) -> pendingInfo = clean
                clean.isEmpty() || clean.startsWith("#") -> Unit
                pendingInfo != null -> {
                    parseEntry(pendingInfo, clean)?.let(result::add)
                    pendingInfo = null
                }
            }
        }
        return result
    }

    fun group(entries: List<M3uEntry>, onProgress: (Float) -> Unit = {}): List<LogicalContent> {
        val result = LinkedHashMap<String, MutableList<M3uEntry>>()
        val keyCache = HashMap<String, String>()
        entries.forEachIndexed { index, entry ->
            val cacheKey = "${mediaType(entry.group)}\u0000${entry.canonicalName}"
            val key = keyCache.getOrPut(cacheKey) { groupingKey(entry) }
            // LinkedHashMap keeps buckets in first-seen order until the final sort. Most buckets
            // hold one or two variants.
            result.getOrPut(key) { ArrayList(2) }.add(entry)
            // Reports at index 0 and then every 5,000 entries. coerceAtLeast avoids dividing by
            // zero on an empty list.
            if (index % 5_000 == 0) onProgress((index + 1f) / entries.size.coerceAtLeast(1))
        }
        val logicalContents = result.values.map { variants ->
            val logicalGroup = variants.mapNotNull { it.group }.firstOrNull { !variantCategory(it) } ?: mediaType(variants.first().group)
            // The first non-blank logo is shared with variants that have none.
            val logo = variants.firstNotNullOfOrNull { it.logoUrl?.takeIf(String::isNotBlank) }
            val normalized = variants.map { variant ->
                val variantLogo = variant.logoUrl?.takeIf(String::isNotBlank) ?: logo
                // Variants that already match are kept as the same instance, and only the others
                // are copied.
                if (variant.group == logicalGroup && variant.logoUrl == variantLogo) variant
                else variant.copy(
                    group = logicalGroup,
                    logoUrl = variantLogo
                )
            }.sortedWith(compareByDescending<M3uEntry> { it.quality.rank }.thenBy { it.audioVariant.ordinal }.thenBy { it.originalName })
            // The logical name is the canonical name of the first variant seen.
            LogicalContent(variants.first().canonicalName, normalized)
        }.sortedBy { alphabeticalKey(it.canonicalName) }
        onProgress(1f)
        return logicalContents
    }

    /**
     * Builds an entry from separate fields, with none of parseEntry's URL scheme or blank-name
     * checks. Quality and audio look at the raw group, not the standardized one.
     */
    fun fromFields(name: String, url: String, group: String?, logo: String?, tvgId: String?): M3uEntry {
        return M3uEntry(
            originalName = name,
            canonicalName = canonicalize(name),
            url = url,
            group = standardizeGroup(group, url, name),
            logoUrl = logo,
            tvgId = tvgId,
            quality = detectQuality(name, group),
            audioVariant = detectAudio(name, group),
            codecHint = detectCodec(name)
        )
    }

    private fun parseEntry(info: String, url: String): M3uEntry? {
        // Only http, https and lumi-series URLs are accepted, with the scheme compared
        // case-insensitively.
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true) && !url.startsWith("lumi-series://", true)) return null
        // Attribute names are lowercased and values trimmed. A repeated attribute keeps its last
        // value.
        val attributes = attributeRegex.findAll(info).associate { match ->
            match.groupValues[1].lowercase(Locale.ROOT) to match.groupValues[2].trim()
        }
        // The title is the text after the last comma. In `#EXTINF:-1 tvg-name="X",Canal Y` it is
        // "Canal Y"; with no comma, tvg-name is used.
        val rawTitle = info.substringAfterLast(',', attributes["tvg-name"].orEmpty()).trim()
        val originalName = rawTitle.ifBlank { attributes["tvg-name"].orEmpty() }
        if (originalName.isBlank()) return null
        return M3uEntry(
            originalName = originalName,
            canonicalName = canonicalize(originalName),
            url = url,
            group = standardizeGroup(attributes["group-title"]?.takeIf { it.isNotBlank() }, url, originalName),
            logoUrl = attributes["tvg-logo"]?.takeIf { it.isNotBlank() },
            tvgId = attributes["tvg-id"]?.takeIf { it.isNotBlank() },
            quality = detectQuality(originalName, attributes["group-title"]),
            audioVariant = detectAudio(originalName, attributes["group-title"]),
            codecHint = detectCodec(originalName)
        )
    }

    /**
     * NFKC folds compatibility forms such as full-width letters into their plain forms before the
     * tag patterns run.
     */
    fun canonicalize(name: String): String {
        var normalized = Normalizer.normalize(name, Normalizer.Form.NFKC)
            .replace('²', '2')
        // Drops trailing asterisks together with the spaces around them.
        normalized = normalized.replace(Regex("\\s*\\*+\\s*$"), "")
        // Drops a trailing country tag only when whitespace precedes it, so a name that ends in
        // "BR" inside a word is left alone.
        normalized = normalized.replace(Regex("(?i)\\s+(?:BR|BRA|BRASIL)\\s*$"), "")
        // Removes a bracketed audio tag at the end, as in "Filme (LEG)".
        normalized = normalized.replace(
            Regex("(?i)\\s*[\\[(]\\s*(?:LEG|LEGENDAD[OA]S?|DUB|DUBLAD[OA]S?|L)\\s*[\\])]\\s*$"),
            ""
        )
        // Removes one bracketed quality, codec or audio tag at the end, as in "Canal [FHD]".
        normalized = normalized.replace(
            Regex(
                "(?i)\\s*[\\[(](?:4[_\\s-]*K|FOUR[_\\s-]*K|ULTRA[_\\s-]*HD|UHD|FHDR|FHD|FULL[_\\s-]*HD|HD\\+|HD²|HD2|HD|SD|H\\.?265|HEVC|H\\.?264|LEGENDAD[OA]S?|LEG|DUBLAD[OA]S?|DUB|DUAL|L)[\\])]\\s*$"
            ),
            ""
        )
        // Removes a leading tag followed by a separator, so "HD | Canal" becomes "Canal".
        normalized = normalized.replace(
            Regex(
                "(?i)^\\s*(?:4[_\\s-]*K|FOUR[_\\s-]*K|ULTRA[_\\s-]*HD|UHD|FHDR|FHD|FULL[_\\s-]*HD|HD\\+|HD²|HD2|HD|SD|H\\.?265|HEVC|H\\.?264|LEGENDAD[OA]S?|LEG|DUBLAD[OA]S?|DUB|DUAL|L)\\s*[|·:/_-]+\\s*"
            ),
            ""
        ).trim()
        // Repeats until nothing changes, so stacked tags like "Name HD LEG" are all removed. If
        // stripping empties the name, the ifBlank at the end falls back to the original.
        do {
            val before = normalized
            normalized = normalized
                .replace(removableSuffixRegex, "")
                .trim(' ', '-', '|', '·', '/')
            normalized = normalized.replace(
                Regex("(?i)\\s*[\\[(]\\s*(?:LEG|LEGENDAD[OA]S?|DUB|DUBLAD[OA]S?|L)\\s*[\\])]\\s*$"),
                ""
            )
        } while (normalized != before && normalized.isNotBlank())
        // TC is expanded only before the listed Telecine channel words, and "DISC." only when a
        // space follows it.
        normalized = normalized
            .replace(Regex("(?i)^TC(?=\\s+(?:PREMIUM|ACTION|CULT|TOUCH|FUN|PIPOCA))"), "Telecine")
            .replace(Regex("(?i)^DISC\\.(?=\\s)"), "Discovery")
        // Matches words by their uppercase form, so "Acao" becomes "AÇÃO". The later title-casing
        // pass turns "Canal AÇÃO" into "Canal Ação".
        val upperAccents = mapOf(
            "CAO" to "CÃO",
            "ACAO" to "AÇÃO",
            "CORACAO" to "CORAÇÃO",
            "NACAO" to "NAÇÃO",
            "HISTORIA" to "HISTÓRIA",
            "SERIE" to "SÉRIE",
            "COMEDIA" to "COMÉDIA",
            "CLASSICOS" to "CLÁSSICOS"
        )
        // Splitting on whitespace runs and joining with single spaces also normalizes the spacing.
        normalized = normalized.split(Regex("(\\s+)")).joinToString(" ") { word ->
            upperAccents[word.uppercase(Locale.ROOT)] ?: word
        }
        val keepUpper = setOf("HBO", "TV", "HD", "FHD", "UHD", "ESPN", "CNN", "TNT", "SBT", "FX", "AXN", "MTV", "GNT", "TC", "24H")
        // Applies only when every letter is uppercase. "HBO FAMILY" becomes "HBO Family", because
        // listed acronyms stay upper while other words are title-cased.
        if (normalized.any(Char::isLetter) && normalized.filter(Char::isLetter).all(Char::isUpperCase)) {
            normalized = normalized.lowercase(Locale.ROOT).split(" ").joinToString(" ") {
                val upper = it.uppercase(Locale.ROOT)
                when {
                    keepUpper.contains(upper) -> it.uppercase(Locale.ROOT)
                    it.isNotEmpty() -> it.first().titlecase(Locale.ROOT) + it.substring(1)
                    else -> it
                }
            }
        }
        // Any remaining all-caps word longer than three chars is title-cased, except the listed
        // acronyms. "Canal MEGA" becomes "Canal Mega", while "BBC" and "ESPN" keep their case.
        normalized = normalized.split(" ").joinToString(" ") { word ->
            val hasUpper = word.any(Char::isLetter) && word.filter(Char::isLetter).all(Char::isUpperCase)
            if (hasUpper && word.length > 3 && word !in keepUpper) {
                word.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
            } else {
                word
            }
        }
        // If every step left the name blank, the trimmed original is returned.
        return normalized.replace(whitespaceRegex, " ").ifBlank { name.trim() }
    }

    private fun detectQuality(name: String, group: String? = null): StreamQuality {
        // Only the part of the group after '•' is checked. substringAfter returns the whole group
        // when there is no '•'.
        val value = "$name ${group.orEmpty().substringAfter('•')}".uppercase(Locale.ROOT)
        return when {
            // Checks run from the highest tier down, so "Canal FHD 4K" is FOUR_K. The
            // non-alphanumeric boundaries keep "14K" from matching.
            value.contains(Regex("(?:^|[^A-Z0-9])(4[_\\s-]*K|FOUR[_\\s-]*K)(?:$|[^A-Z0-9])")) -> StreamQuality.FOUR_K
            value.contains(Regex("(?:^|[^A-Z0-9])(UHD|ULTRA[_\\s-]*HD)(?:$|[^A-Z0-9])")) -> StreamQuality.UHD
            value.contains(Regex("(?:^|\\W)(FHDR|FHD|FULL\\s*HD)(?:$|\\W)")) -> StreamQuality.FHD
            // "FHD" never reaches this check, because the FHD rule above it matches first.
            value.contains(Regex("(?:^|\\W)(HD\\+|HD²|HD2|HD)(?:$|\\W)")) -> StreamQuality.HD
            value.contains(Regex("(?:^|\\W)SD(?:$|\\W)")) -> StreamQuality.SD
            else -> StreamQuality.UNKNOWN
        }
    }

    private fun detectAudio(name: String, group: String?): AudioVariant {
        val value = "$name ${group.orEmpty()}".lowercase(Locale.ROOT)
        return when {
            // Subtitled is tested first, so a name carrying both "LEG" and "DUB" counts as
            // SUBTITLED. A lone "L" also counts.
            value.contains(Regex("(?:^|\\W)(legendad[oa]s?|leg|l)(?:$|\\W)")) -> AudioVariant.SUBTITLED
            value.contains(Regex("(?:^|\\W)dual(?:$|\\W)")) -> AudioVariant.DUAL
            value.contains(Regex("(?:^|\\W)(dublad[oa]s?|dub)(?:$|\\W)")) -> AudioVariant.DUBBED
            else -> AudioVariant.DEFAULT
        }
    }

    private fun detectCodec(name: String): String? {
        val value = name.uppercase(Locale.ROOT)
        return when {
            // There are no word boundaries here, and H265 is checked before H264.
            value.contains(Regex("H\\.?265|HEVC")) -> "H265"
            value.contains(Regex("H\\.?264")) -> "H264"
            else -> null
        }
    }

    /**
     * Strips accents, expands "disc", drops leading zeros and turns punctuation into spaces. It
     * also removes a trailing channel/canal/tv word, so "ESPN 02" and "ESPN 2 Canal" share the key
     * "canais::espn 2" when their groups are channels.
     */
    private fun groupingKey(entry: M3uEntry): String {
        val withoutAccents = Normalizer.normalize(entry.canonicalName, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("\\bdisc\\.?\\b"), "discovery")
            .replace(Regex("\\b0+(\\d+)\\b"), "$1")
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+(?:channel|canal|tv)$"), "")
            .trim()
        return "${mediaType(entry.group).lowercase(Locale.ROOT)}::$withoutAccents"
    }

    /**
     * The type comes from the URL path first, then a 24-hour name, then a series path or scheme,
     * then the file extension, and last from keywords in the group and name.
     */
    private fun standardizeGroup(group: String?, url: String, name: String): String? {
        val raw = group?.trim().orEmpty()
        val value = Normalizer.normalize("$raw $name", Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
        // If the URL cannot be parsed as a URI, the whole lowercased URL is searched instead.
        val path = runCatching { URI(url).path.orEmpty().lowercase(Locale.ROOT) }
            .getOrDefault(url.lowercase(Locale.ROOT))
        val is24Hours = value.contains(Regex("(?:^|\\W)(24\\s*h|24hrs?|vinte e quatro horas)(?:$|\\W)"))
        val type = when {
            path.contains("/live/") -> "Canais"
            path.contains("/movie/") -> "Filmes"
            is24Hours -> "Canais"
            path.contains("/series/") || url.startsWith("lumi-series://", true) -> "Séries"
            url.contains(Regex("\\.(m3u8|ts)(?:\\?|$)", RegexOption.IGNORE_CASE)) -> "Canais"
            url.contains(Regex("\\.(mp4|mkv|avi|mov|wmv)(?:\\?|$)", RegexOption.IGNORE_CASE)) -> "Filmes"
            value.contains(Regex("(?:^|\\W)(canais|canal|live|ao vivo)(?:$|\\W)")) -> "Canais"
            value.contains(Regex("(?:^|\\W)(filmes|filme|movies|vod)(?:$|\\W)")) -> "Filmes"
            value.contains(Regex("(?:^|\\W)(series|seriados|novelas|temporada|episodio)(?:$|\\W)")) -> "Séries"
            else -> null
        } ?: return group
        val adult = type == "Canais" && value.contains(Regex("(?:^|\\W)(adultos?|xxx|18\\+|porn|sex)(?:$|\\W)"))
        // Matches a media-type word plus any separators. "Canais | HBO Max" is reduced to "HBO
        // Max", which the channel rules below turn into "HBO".
        val prefix = Regex("(?i)^\\s*(canais?|filmes?|s[eé]ries?|live|movies?|vod)\\s*[•|:>/-]*\\s*")
        // Up to two leading media-type prefixes are stripped.
        val subgroup = raw
            .replace(prefix, "")
            .replace(prefix, "")
            .trim()
            .let { current ->
            if (type != "Canais") current
            else current
                .replace(Regex("(?i)^HBO(?:\\s+MAX)?.*$"), "HBO")
                .replace(Regex("(?i)^AMAZON\\s+PRIME(?:\\s+VIDEO)?$"), "Prime")
                .replace(Regex("(?i)^TC(?=\\s|$)"), "Telecine")
                .let { group -> if (variantCategory(group)) canonicalize(name).channelFamily() ?: "" else group }
        }.let { if (adult) "Adultos" else it }
        // 24-hour content gets just the type. Group "Canais FHD" with name "Telecine Action FHD"
        // yields "Canais • Telecine", because the tag-only subgroup is replaced by the name's
        // channel family.
        return if (subgroup.isBlank() || is24Hours) type else "$type • $subgroup"
    }

    /**
     * Known brand prefixes map to fixed names. Otherwise the result is the first word of the
     * receiver in its original case, if it has 2 to 18 characters and is not "canal"; else null.
     */
    private fun String.channelFamily(): String? = Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .let { name ->
            when {
                name.startsWith("telecine") || name.startsWith("tc ") -> "Telecine"
                name.startsWith("hbo") -> "HBO"
                name.startsWith("discovery") || name.startsWith("disc ") -> "Discovery"
                name.startsWith("globoplay") -> "Globoplay"
                name.startsWith("globo") -> "Globo"
                name.startsWith("band") -> "Band"
                name.startsWith("sportv") -> "SporTV"
                name.startsWith("premiere") -> "Premiere"
                name.startsWith("prime ") -> "Prime"
                name.startsWith("sony") -> "Sony"
                name.startsWith("amc") -> "AMC"
                name.startsWith("axn") -> "AXN"
                name.startsWith("tnt") -> "TNT"
                name.startsWith("fx") -> "FX"
                else -> takeIf { canonicalized ->
                    val first = canonicalized.substringBefore(' ')
                    first.length in 2..18 && !first.equals("canal", ignoreCase = true)
                }?.substringBefore(' ')
            }
        }

    /**
     * Returns a fixed type for recognized prefixes. Otherwise it returns the group text before the
     * first '•' or '|', or "Conteúdo" when that is null or blank.
     */
    private fun mediaType(group: String?): String {
        val name = Normalizer.normalize(group.orEmpty(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .trim()
        return when {
            name.startsWith("canais") || name.startsWith("canal") || name.startsWith("live") -> "Canais"
            name.startsWith("filmes") || name.startsWith("filme") || name.startsWith("movies") || name.startsWith("vod") -> "Filmes"
            name.startsWith("series") || name.startsWith("serie") || name.startsWith("shows") -> "Séries"
            else -> group?.substringBefore("•")?.substringBefore("|")?.trim().orEmpty().ifBlank { "Conteúdo" }
        }
    }

    /**
     * Prefixes a bucket digit before the sortable text. Today's events sort first with 0, then
     * names starting with letters (1), digits (2) and anything else (3), and adult content last
     * with 9. "#Canal" yields "3canal".
     */
    fun alphabeticalKey(value: String): String {
        val clean = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .trim()
        val priority = clean.contains(Regex("(?:jogos? de hoje|eventos? de hoje|ao vivo agora|agenda esportiva)"))
        val adult = clean.contains(Regex("(?:^|\\W)(adultos?|xxx|18\\+)(?:$|\\W)"))
        val bucket = when {
            priority -> "0"
            adult -> "9"
            clean.firstOrNull()?.isLetter() == true -> "1"
            clean.firstOrNull()?.isDigit() == true -> "2"
            else -> "3"
        }
        // Leading punctuation is dropped only after the bucket has been chosen from the first
        // character.
        val sortable = clean.dropWhile { !it.isLetterOrDigit() }
        return bucket + sortable
    }

    /**
     * True when the group names a quality, codec or audio tag as its own token after accents are
     * removed. "Canais | FHD" is true; "Canais | Esportes" is false.
     */
    private fun variantCategory(group: String): Boolean {
        val value = Normalizer.normalize(group, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
        return value.contains(
            Regex(
                "(?:^|[^a-z0-9])(" +
                    "4[_\\s-]*k|four[_\\s-]*k|ultra[_\\s-]*hd|uhd|fhdr|fhd|full[_\\s-]*hd|" +
                    "hd\\+|hd|sd|h265|hevc|h264|legendad[oa]s?|leg|dublad[oa]s?|dub|dual)" +
                    "(?:$|[^a-z0-9])"
            )
        )
    }
}
