/*
 * Holds Int addition as a function value, ready to hand to fold or reduce.
 */
package tv.own.owntv.core.sync

internal val refreshCategoriesSum: (Int, Int) -> Int = Int::plus
