/*
 * Gives the result of admitting a device: either it is allowed, or a replacement is required and
 * the currently active device sessions are returned.
 */
package br.com.drabevan.player.domain

sealed interface DeviceAdmission {
    data object Allowed : DeviceAdmission
    data class ReplacementRequired(val activeDevices: List<DeviceSession>) : DeviceAdmission
}
