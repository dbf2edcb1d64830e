/*
 * A content-type function that ignores its argument and always returns null.
 */
package br.com.drabevan.player.ui

private object RecentDefaultContentType {
    operator fun invoke(item: Any?) = null
}
