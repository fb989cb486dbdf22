package tv.own.owntv.core.settings

/**
 * The full-height panel sections.
 */
enum class PanelSection {
    LIVE,
    MOVIES,
    SERIES,
}
