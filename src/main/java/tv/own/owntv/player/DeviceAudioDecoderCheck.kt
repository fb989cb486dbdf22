package tv.own.owntv.player

/** Whether the device has a decoder for the given audio codec. */
internal val OwnTVPlayer.deviceAudioDecoderCheck: (String) -> Boolean
    get() = ::deviceHasAudioDecoder
