package tv.own.owntv.features.home

/**
 * Whether the hero preview is active: all three flags must be set and
 * the state must hold at least one hero item.
 */
internal fun isPreviewActive(
    focused: Boolean,
    allowPreviewInFlatMode: Boolean,
    heroLock: Boolean,
    state: HomeUiState,
): Boolean =
    focused &&
        allowPreviewInFlatMode &&
        heroLock &&
        state.heroItems.isNotEmpty()
