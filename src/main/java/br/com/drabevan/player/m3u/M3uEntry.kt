/*
 * One playlist stream. Quality and audio variant are always present; group, logo, tvg id and codec
 * hint may be null.
 */
package br.com.drabevan.player.m3u

import java.io.Serializable

data class M3uEntry(
    val originalName: String,
    val canonicalName: String,
    val url: String,
    val group: String?,
    val logoUrl: String?,
    val tvgId: String?,
    val quality: StreamQuality,
    val audioVariant: AudioVariant,
    val codecHint: String?,
) : Serializable
