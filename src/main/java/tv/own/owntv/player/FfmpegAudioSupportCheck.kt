package tv.own.owntv.player

/** Whether the bundled ffmpeg build can decode the given audio codec. */
internal val FfmpegAudio.supportCheck: (String) -> Boolean
    get() = ::supports
