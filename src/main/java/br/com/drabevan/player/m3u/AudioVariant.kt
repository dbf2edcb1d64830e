/*
 * Serializable set of audio variants; each playlist entry carries exactly one of them.
 */
package br.com.drabevan.player.m3u

import java.io.Serializable

enum class AudioVariant : Serializable {
    DEFAULT,
    DUBBED,
    SUBTITLED,
    DUAL,
}
