/*
 * Five fixed reason values; the enum carries no extra data.
 */
package br.com.drabevan.player.domain

enum class GrantReason { SUPPORT, PROMOTION, PARTNERSHIP, REFERRAL, MANUAL }
