/*
 * Formats a count with the default locale's integer grouping and no fraction digits.
 */
package tv.own.owntv.ui.components

import java.text.NumberFormat

public fun formatCount(count: Int): String {
  val format: NumberFormat = NumberFormat.getIntegerInstance()
  return format.format(count)
}
