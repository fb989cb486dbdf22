/*
 * A two-argument function value that adds two Ints, so it can be passed to reduce or fold.
 */
package tv.own.owntv.core.sync

internal val pruneCategoriesSum: (Int, Int) -> Int = Int::plus
