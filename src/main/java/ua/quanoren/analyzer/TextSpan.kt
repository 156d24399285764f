/*
 * Serializable value holding start and end integers, plus an id that callers may omit.
 */
package ua.quanoren.analyzer

import kotlinx.serialization.Serializable

@Serializable
data class TextSpan( val start: Int, val end: Int, val id: String = "")
