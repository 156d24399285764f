/*
 * Defines four ordered alert levels, from NONE up to CRITICAL.
 */
package ua.quanoren.analyzer

enum class Level { NONE, INFO, WARN, CRITICAL }
