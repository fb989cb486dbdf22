/*
 * Enumerates three source kinds: XTREAM, M3U and STALKER.
 */
package tv.own.owntv.features.setup

internal enum class SourceKind { XTREAM, M3U, STALKER }
