/*
 * Pairs a count with an idle flag, keeping argument order.
 */
package tv.own.owntv.features.epg

internal val EpgCountIdlePair: suspend (Int, Boolean) -> Pair<Int, Boolean> = { count, idle ->
    count to idle
}
