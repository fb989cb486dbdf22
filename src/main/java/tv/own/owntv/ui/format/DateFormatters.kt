package tv.own.owntv.ui.format

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The device locale's best pattern for [key]'s skeleton ("EEEMMMd" gives "Mon, Mar 3" or "lun. 3 mars"). */
private fun formatterFor(key: DateFormatterKey): (Long) -> String {
    val format = SimpleDateFormat(DateFormat.getBestDateTimePattern(key.locale, key.skeleton), key.locale)
    format.timeZone = TimeZone.getTimeZone(key.timeZoneId)
    return { ms -> format.format(Date(ms)) }
}

/** A formatter of epoch millis for a date [skeleton] in the current locale and time zone. */
@Composable
fun rememberBestDateFormatter(skeleton: String): (Long) -> String {
    val locale = LocalConfiguration.current.locales[0]
    val key = DateFormatterKey(locale, skeleton, TimeZone.getDefault().id)
    return remember(key) { formatterFor(key) }
}

/** A clock-time formatter that follows the system's 12/24-hour choice. */
@Composable
fun rememberSystemTimeFormatter(): (Long) -> String {
    val skeleton = if (DateFormat.is24HourFormat(LocalContext.current)) "Hm" else "hm"
    return rememberBestDateFormatter(skeleton)
}

/** This number in the default locale's digits, with or without digit grouping. */
fun Int.localizedInteger(grouping: Boolean): String =
    NumberFormat.getIntegerInstance(Locale.getDefault()).apply { isGroupingUsed = grouping }.format(this)
