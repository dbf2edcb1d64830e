/*
 * Lists the four roles an account can hold.
 */
package br.com.drabevan.player.domain

enum class AccountRole {
    OWNER,
    ADMIN,
    RESELLER,
    CUSTOMER
}
