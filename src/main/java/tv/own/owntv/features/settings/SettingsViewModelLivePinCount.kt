/*
 * Sums the sizes of the two pin sets, so a value in both counts twice.
 */
package tv.own.owntv.features.settings

private fun livePinCount(mpv: Set<String>, exo: Set<String>): Int = mpv.size + exo.size
