/*
 * Lists three stream HDR modes, HDR10_PQ, HLG and SDR, as plain constants.
 */
package tv.own.owntv.player

enum class StreamHdrMode {
    HDR10_PQ,
    HLG,
    SDR,
}
