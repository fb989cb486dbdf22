package tv.own.owntv.core.player

/**
 * How the active audio output is handled.
 *  - PASSTHROUGH: bitstream sent on un-decoded.
 *  - DECODED_IN_APP: compressed audio decoded to PCM in the app.
 *  - PCM: already uncompressed PCM.
 */
enum class AudioOutputKind { PASSTHROUGH, DECODED_IN_APP, PCM }
