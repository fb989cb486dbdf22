package tv.own.owntv.features.series

/**
 * Pairs the list [SeriesViewModel.Args] with the current customization state.
 */
internal fun argsWithState(
    args: SeriesViewModel.Args,
    state: SeriesViewModel.CustState,
) = args to state
