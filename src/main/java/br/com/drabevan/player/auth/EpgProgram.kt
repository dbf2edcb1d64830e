/*
 * Immutable guide entry with title, description, and start and end times held as strings.
 */
package br.com.drabevan.player.auth

data class EpgProgram(
    val title: String,
    val description: String,
    val start: String,
    val end: String,
)
