/*
 * Plans that carry a device limit, an optional annual price in cents, and an ads flag.
 */
package br.com.drabevan.player.domain

enum class Plan(val deviceLimit: Int, val annualPriceCents: Int?, val hasAds: Boolean) {
    FREE(2, null, true),
    PRO(5, 2_990, false),
}
