package tv.own.owntv.player

import tv.own.owntv.core.stalker.ReconnectUrlProvider

/**
 * Per-playback-item retry/fallback bookkeeping.
 *
 * The pending* fields carry one-shot intents (an embedded sub-track id, an external
 * subtitle, an external sub select) across the load/retry boundary. Fields shared across
 * threads are @Volatile so readers always see the latest write.
 */
data class ItemState(
    @Volatile var autoRetries: Int = 0,
    var autoNextCancelled: Boolean = false,
    var liveStallReconnects: Int = 0,
    @Volatile var triedAltFormat: Boolean = false,
    @Volatile var triedCatchupPhpForm: Boolean = false,
    @Volatile var altFormatBaseUrl: String? = null,
    @Volatile var tolerantDemuxThisLoad: Boolean = false,
    @Volatile var triedTolerantDemux: Boolean = false,
    // Live-start rungs already taken: the reopen as HLS after an HLS answer, the wait after a session limit.
    @Volatile var redirectedHlsRetryDone: Boolean = false,
    @Volatile var sessionLimitRetryDone: Boolean = false,
    @Volatile var triedUaFallback: Boolean = false,
    @Volatile var uaFallbackPending: Boolean = false,
    var triedOpenReset: Boolean = false,
    var triedFrozenReset: Boolean = false,
    // Mid-stream reload bookkeeping: how many reloads were done and when the last one happened.
    var midStreamReloads: Int = 0,
    var midStreamReloadAtMs: Long = 0L,
    // Whether the ExoPlayer VOD fallback was already tried for this item.
    @Volatile var triedExoVodFallback: Boolean = false,
    // Pending intent: embedded sub-track id to select once tracks are available.
    @Volatile var pendingSelectSid: Int? = null,
    // Pending intent: external subtitle to add after the file is loaded.
    @Volatile var pendingExternalAdd: OwnTVPlayer.ExternalSub? = null,
    // Pending intent: embedded sub-track picked by its ordinal position, resolved once tracks
    // are available.
    @Volatile var pendingSelectSubOrdinal: Int? = null,
    // Pending intent: ExoPlayer-side external subtitle to select.
    @Volatile var pendingExoExternalSelect: OwnTVPlayer.ExternalSub? = null,
    // Force the ExoPlayer-first launch for this item only.
    @Volatile var exoPrimaryThisItem: Boolean = false,
    // ExoPlayer failure recorded before handing this item over to mpv.
    @Volatile var exoFailureBeforeMpv: PlaybackFailure? = null,
    // Set when this ExoPlayer attempt is the VOD fallback.
    @Volatile var exoVodFallback: Boolean = false,
    // One-shot request to probe the stream fully on the next open.
    @Volatile var forceFullProbe: Boolean = false,
    // This item is archive/VOD content.
    @Volatile var archiveThisItem: Boolean = false,
    // Force software decoding for the current load.
    @Volatile var forceSoftwareThisLoad: Boolean = false,
    // Force copy decoding for the current load.
    @Volatile var forceCopyThisLoad: Boolean = false,
    @Volatile var triedCopyRescue: Boolean = false,
    // Software caption decoding override for this load.
    @Volatile var ccSoftwareOverride: Boolean = false,
    // Fresh links for this item when its own stops (a Stalker archive's link expires).
    @Volatile var reconnect: ReconnectUrlProvider? = null,
    // The item's own request headers (its row's httpHeaders column), sent with each of ExoPlayer's requests.
    @Volatile var httpHeaders: String? = null,
)
