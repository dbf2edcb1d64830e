/*
 * Quality tiers. LogicalContent lists higher ranks first, so UHD (4) comes before HD (2).
 */
package br.com.drabevan.player.m3u

import java.io.Serializable

enum class StreamQuality(val rank: Int) : Serializable {
    UNKNOWN(0),
    SD(1),
    HD(2),
    FHD(3),
    UHD(4),
    FOUR_K(5),
}
