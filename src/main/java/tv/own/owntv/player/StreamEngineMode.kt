/*
 * Lists four stream engine modes as plain constants without fields or methods.
 */
package tv.own.owntv.player

enum class StreamEngineMode {
    NORMAL,
    PREFERRED,
    FALLBACK,
    IMAGE_SUBTITLE_HANDOFF,
}
