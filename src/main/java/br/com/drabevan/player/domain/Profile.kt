/*
 * A profile within an account; maximumRatingAge is optional and every flag defaults to false.
 */
package br.com.drabevan.player.domain

data class Profile(
    val id: String,
    val accountId: String,
    val name: String,
    val isOwner: Boolean = false,
    val isChild: Boolean = false,
    val maximumRatingAge: Int? = null,
    val requiresPin: Boolean = false,
)
