package tv.own.owntv.player

internal data class LoadState(
    var fileLoaded: Boolean = false,
    var fileLoadedAt: Long = 0L,
    var loadStartTime: Long = 0L,
    @Volatile var pendingStartPaused: Boolean = false,
    @Volatile var openedAtStart: Boolean = false,
    @Volatile var pendingExoStart: Boolean = false,
    var pendingExoSub: TrackOption? = null,
    @Volatile var lastMpvError: String? = null,
    // Whether this load opened as HLS (an .m3u8 link, or a host learned to answer with HLS), and whether a failed answer was an HLS playlist.
    var openedAsHls: Boolean = false,
    @Volatile var responseWasHls: Boolean = false,
    @Volatile var brokenPtsHits: Int = 0,
    @Volatile var brokenPtsHandled: Boolean = false,
    var expectingPlayback: Boolean = false,
    var pendingSeekMs: Long = 0L,
    @Volatile var currentHwdec: String? = null,
    @Volatile var currentVideoCodec: String? = null,
    @Volatile var currentHeightPx: Int = 0,
    @Volatile var currentWidthPx: Int = 0,
    @Volatile var decodeGuardTripped: Boolean = false,
    @Volatile var firstVideoAt: Long = 0L,
    @Volatile var firstPositionLogged: Boolean = false,
    val zapPressAt: Long? = null,
    @Volatile var filmCacheRefined: Boolean = false,
)
