package tv.own.owntv.features.series

/**
 * Passes the args/state pair through unchanged; the set only serves as a
 * re-emission trigger and is not inspected.
 */
@Suppress("UNUSED_PARAMETER")
internal fun keepPair(
    pair: Pair<SeriesViewModel.Args, SeriesViewModel.CustState>,
    set: Set<String>,
) = pair
