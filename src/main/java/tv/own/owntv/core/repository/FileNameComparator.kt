/*
 * Orders files by name only, using plain case-sensitive string comparison.
 */
package tv.own.owntv.core.repository

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
