/*
 * Immutable value pairing a content title with a float progress value.
 */
package br.com.drabevan.player

data class DemoContent(
    val title: String,
    val progress: Float
)
