/*
 * Enumerates fourteen setup steps, from WELCOME through IMPORT_BACKUP; reordering entries changes
 * their ordinals.
 */
package tv.own.owntv.features.setup

internal enum class Step {
    WELCOME,
    DISPLAY_SIZE,
    DISCLAIMER,
    SETUP_CHOICE,
    SYNC_DEVICE,
    CREATE_PROFILE,
    ADD_CONTENT,
    ADD_SOURCE_REMOTE,
    ADD_SOURCE,
    IMPORTING,
    EXISTING,
    IMPORT_BACKUP_CHOOSER,
    IMPORT_BACKUP_REMOTE,
    IMPORT_BACKUP,
}
