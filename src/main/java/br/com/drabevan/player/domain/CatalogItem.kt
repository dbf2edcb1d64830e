/*
 * Describes a catalog entry; ChildSafetyPolicy reads its title, group, rating and safety flag, and
 * hides items with no rating from child profiles.
 */
package br.com.drabevan.player.domain

data class CatalogItem(
    val id: String,
    val title: String,
    val group: String,
    val ratingAge: Int?,
    val explicitlySafeForChildren: Boolean
)
