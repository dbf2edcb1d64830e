package br.com.drabevan.player.auth

/**
 * Subtitle choice keyed by file id, with language and release strings; hearingImpaired defaults to
 * false.
 */
data class SubtitleOption(val fileId: String, val language: String, val release: String, val hearingImpaired: Boolean = false)
