/*
 * Carries the guide URL read from the playlist's #EXTM3U line, or null when there is none.
 */
package tv.own.owntv.core.parser

data class M3uHeader(val urlTvg: String?)
