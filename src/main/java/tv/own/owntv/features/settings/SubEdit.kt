package tv.own.owntv.features.settings

/**
 * The in-place subtitle editors — an int size for one engine, or a categorical preset.
 */
internal enum class SubEdit { SIZE_EXO, SIZE_MPV, FONT, COLOR, POSITION, BACKGROUND }
