/*
 * Sorts by keyCode, then breaks ties by the declaration order of press.
 */
package tv.own.owntv.features.settings

internal val ChNavPressComparator =
    ChNavKeyCodeComparator.thenBy { it.press.ordinal }
