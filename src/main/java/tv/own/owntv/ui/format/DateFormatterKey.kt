/*
 * Bundles a locale, skeleton string and time zone id into one value.
 */
package tv.own.owntv.ui.format

import java.util.Locale

/**
 * Two instances are equal, with equal hash codes, only when all three fields match.
 */
internal data class DateFormatterKey(
    val locale: Locale,
    val skeleton: String,
    val timeZoneId: String
)
