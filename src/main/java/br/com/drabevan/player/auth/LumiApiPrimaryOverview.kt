package br.com.drabevan.player.auth

/**
 * Forwards the title and series flag unchanged to metadata.
 */
internal suspend fun LumiApi.primaryOverviewMetadata(title: String, isSeries: Boolean): ContentInfo? =
    metadata(title, isSeries)
