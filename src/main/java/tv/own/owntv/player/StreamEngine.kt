/*
 * Lists the two stream engines, MPV and EXOPLAYER, as plain constants.
 */
package tv.own.owntv.player

enum class StreamEngine {
    MPV,
    EXOPLAYER,
}
