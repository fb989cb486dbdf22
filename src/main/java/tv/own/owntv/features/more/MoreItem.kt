/*
 * Enumerates nine item kinds, from SETTINGS to DEVELOPER; declaration order fixes each ordinal.
 */
package tv.own.owntv.features.more

// --- data ---------------------------------------------------------------

internal enum class MoreItem {
    SETTINGS,
    FAVORITES,
    HISTORY,
    RECORDINGS,
    BACKUP,
    LOCAL_SYNC,
    ERROR_LOG,
    ABOUT,
    DEVELOPER,
}
