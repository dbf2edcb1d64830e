/*
 * Plain value holding a device's id, name and platform strings.
 */
package br.com.drabevan.player.auth

data class RemoteDevice(val id: String, val name: String, val platform: String)
