/*
 * Enumerates the four actions a ContinueTarget's action field can hold.
 */
package tv.own.owntv.features.home

enum class ContinueAction {
    RESUME,
    PLAY,
    NEXT_UP,
    LAST_CHANNEL,
}
