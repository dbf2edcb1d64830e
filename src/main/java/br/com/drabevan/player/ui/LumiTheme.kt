/*
 * Defines a fixed colour palette and wraps Compose content in a Material 3 theme built from it;
 * the palette values are public, so screens can also use them directly.
 */
package br.com.drabevan.player.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val LumiSage = Color(0xFFA5B967)
val LumiBackground = Color(0xFF142129)
val LumiSurface = Color(0xFF202E36)
val LumiSurfaceRaised = Color(0xFF2A3941)
val LumiText = Color(0xFFF2F0E9)
val LumiTextMuted = Color(0xFFAEB8BC)

/**
 * Colour roles not set here keep the defaults that darkColorScheme supplies.
 */
private val LumiColors = darkColorScheme(
    primary = LumiSage,
    onPrimary = Color(0xFF1A2410),
    background = LumiBackground,
    onBackground = LumiText,
    surface = LumiSurface,
    onSurface = LumiText,
    surfaceVariant = LumiSurfaceRaised,
    onSurfaceVariant = LumiTextMuted
)

@Composable
fun LumiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LumiColors, content = content)
}
