/*
 * Orders guide entries by start time, earliest first; equal starts compare equal.
 */
package tv.own.owntv.core.parser

internal class EpgStartComparator : java.util.Comparator<XtEpgEntry> {
    override fun compare(a: XtEpgEntry, b: XtEpgEntry): Int = compareValues(a.startMs, b.startMs)
}
