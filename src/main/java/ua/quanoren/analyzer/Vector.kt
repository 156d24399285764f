/*
 * Serializable value that pairs two strings, stored as from and to.
 */
package ua.quanoren.analyzer

import kotlinx.serialization.Serializable

@Serializable
data class Vector(val from: String, val to: String)
