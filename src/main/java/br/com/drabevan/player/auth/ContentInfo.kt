/*
 * Immutable metadata for one title, where plot, genre, year and rating are required, backdrop must
 * be passed but may be null, and the remaining fields default to empty or null.
 */
package br.com.drabevan.player.auth

data class ContentInfo(
    val plot: String,
    val backdrop: String?,
    val genre: String,
    val year: String,
    val rating: String,
    val trailer: String = "",
    val cast: List<String> = emptyList(),
    val director: String = "",
    val castPhotos: Map<String, String> = emptyMap(),
    val tmdbId: String = "",
    val poster: String? = null,
)
