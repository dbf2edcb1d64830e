package br.com.drabevan.player.auth

/**
 * Forwards the title and series flag unchanged to publicMetadata.
 */
internal suspend fun LumiApi.publicOverviewMetadata(title: String, isSeries: Boolean): ContentInfo? =
    publicMetadata(title, isSeries)
