/*
 * Builds the ordered list of mpv option key/value pairs for opening one URL, along with flags and
 * log text that describe the choices made. A single call to `of` first decides whether the stream
 * is HLS or a raw transport stream. It then appends network, buffer, cache-pause, timing and
 * demuxer probe options in a fixed order. Buffer options are added only when a budget is supplied,
 * and the `Result` carries the options with the HLS flag, the probe-trim flag and the log strings.
 */
package tv.own.owntv.player

import tv.own.owntv.core.player.PlayerBudget

object MpvLoadOptions {

    data class Input(
        val url: String,
        val live: Boolean,
        val knownHlsHost: Boolean,
        val prerollSecs: Int,
        val liveBufferSecs: Int?,
        val filmBufferSecs: Int,
        val filmNetworkTimeoutSecs: Int,
        val budget: PlayerBudget?,
        val cacheTrimmed: Boolean,
        val brokenTimestamps: Boolean,
        val directRender: Boolean,
        val archive: Boolean,
        val forceFullProbe: Boolean,
        val tolerant: Boolean,
    )

    data class Result(
        val options: List<Pair<String, String>>,
        val effectiveHls: Boolean,
        val trimmed: Boolean,
        val bufferLog: String?,
        val diagnostic: String,
    )

    fun of(i: Input): Result {
        val opts = mutableListOf<Pair<String, String>>()
        fun add(k: String, v: String) { opts += k to v }

        val urlLower = i.url.lowercase()
        /**
         * A URL counts as HLS when it is live from a known HLS host, or when its path before the
         * query ends in `.m3u8`. For example, `x/play.M3U8?t=1` lowercases to `x/play.m3u8` and
         * matches.
         */
        val referenceHint = (i.live && i.knownHlsHost) ||
            urlLower.substringBefore('?').endsWith(".m3u8")
        val isHls = referenceHint
        val rawTransportStream = (OwnTVPlayer.hasTsPath(i.url) ||
            "/timeshift/" in urlLower) && !isHls

        val streamLavfO = OwnTVPlayer.streamLavfOptionsFor(i.url, i.live, isHls)
        add("stream-lavf-o", streamLavfO)

        /**
         * Live streams use a film buffer of 0 seconds and a fixed 10-second network timeout.
         */
        val bufSecs = if (i.live) 0 else i.filmBufferSecs
        val timeout = if (i.live) 10 else FilmNetwork.mpvTimeoutSecs(i.filmNetworkTimeoutSecs)
        add("network-timeout", timeout.toString())

        var bufferLog: String? = null
        val budget = i.budget
        /**
         * Without a budget, no readahead, `cache-secs` or `demuxer-max-bytes` options are added,
         * and `bufferLog` stays null.
         */
        if (budget != null) {
            val profile = MpvLiveBuffer.resolve(
                liveBufferSecs = i.liveBufferSecs,
                prerollSecs = i.prerollSecs,
                budget = budget,
            )
            add("demuxer-readahead-secs",
                if (i.live) profile.readahead else FilmNetwork.readaheadSecs(bufSecs, budget))
            add("cache-secs",
                if (i.live) profile.cache else FilmNetwork.bufferSecs(bufSecs, budget).toString())
            val demuxerMaxBytes = SmartBuffer.mpvDemuxerMaxBytes(
                i.live,
                bufSecs,
                budget,
                null,
                i.cacheTrimmed,
            )
            add("demuxer-max-bytes", demuxerMaxBytes)
            bufferLog = if (i.live) {
                "live_buffer preroll=${i.prerollSecs}s readahead=${profile.readahead} " +
                    "cache=${profile.cache} latency=${i.liveBufferSecs ?: -1} net=${timeout}s"
            } else {
                "film_buffer buffer=${bufSecs}s cache=$demuxerMaxBytes net=${timeout}s"
            }
        }

        /**
         * Only live streams with a positive preroll pause at start and wait `prerollSecs`. Other
         * live streams wait 2 seconds to resume.
         */
        if (i.live && i.prerollSecs > 0) {
            add("cache-pause-initial", "yes")
            add("cache-pause-wait", i.prerollSecs.toString())
        } else {
            add("cache-pause-initial", "no")
            add("cache-pause-wait",
                (if (i.live) 2 else FilmNetwork.mpvResumeWaitSecs(bufSecs)).toString())
        }

        /**
         * Broken timestamps are honoured only for live streams, where they disable pts correction
         * and frame dropping and switch sync to `desync`.
         */
        val brokenTs = i.live && i.brokenTimestamps
        add("correct-pts", if (brokenTs) "no" else "yes")
        add("video-sync",
            when {
                brokenTs -> "desync"
                i.directRender -> "audio"
                else -> "display-resample"
            })
        add("framedrop", if (brokenTs) "no" else "decoder+vo")
        add("vd-lavc-o", if (i.archive) "wait_keyframe=1" else "")

        /**
         * Probing is trimmed only for raw transport streams (a ts path or `/timeshift/` URL that
         * is not HLS), unless a full probe is forced or the playback is archive. Trimmed probing
         * uses 1000000 bytes and 1.0 seconds of analysis; full probing uses 5000000 bytes and 0.
         */
        val trimProbe = rawTransportStream && !i.forceFullProbe && !i.archive
        val demuxerLavfO = OwnTVPlayer.demuxerLavfOptionsFor(
            trimmed = trimProbe,
            tolerant = i.tolerant,
        )
        if (trimProbe) {
            add("demuxer-lavf-probesize", "1000000")
            add("demuxer-lavf-analyzeduration", "1.0")
        } else {
            add("demuxer-lavf-probesize", "5000000")
            add("demuxer-lavf-analyzeduration", "0")
        }
        add("demuxer-lavf-o", demuxerLavfO)

        val diagnostic =
            "mpv_open hls=$isHls live=${i.live} probe=${if (trimProbe) "trimmed" else "full"} " +
                "tolerant=${i.tolerant} demuxerLavfO=\"$demuxerLavfO\" streamLavfO=\"$streamLavfO\""

        return Result(
            options = opts,
            effectiveHls = isHls,
            trimmed = trimProbe,
            bufferLog = bufferLog,
            diagnostic = diagnostic,
        )
    }
}
