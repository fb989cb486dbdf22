package tv.own.owntv.core.player

/**
 * The audio delay fix for each audio output kind, stored in one setting as `KIND=ms` pairs joined
 * by commas, e.g. `PASSTHROUGH=120,PCM=-40`. A kind with no entry has no delay.
 */
data class OutputAudioDelays(val byKind: Map<AudioOutputKind, Int> = emptyMap()) {
    fun offsetFor(kind: AudioOutputKind): Int = byKind[kind] ?: 0

    /** A copy with [kind] set to [ms]; 0 drops the entry. */
    fun with(kind: AudioOutputKind, ms: Int): OutputAudioDelays =
        OutputAudioDelays(if (ms == 0) byKind - kind else byKind + (kind to ms))

    fun encode(): String = byKind.entries.joinToString(",") { "${it.key.name}=${it.value}" }

    companion object {
        /** Unknown kinds and malformed pairs are skipped. */
        fun parse(raw: String?): OutputAudioDelays = OutputAudioDelays(
            raw.orEmpty().split(',').mapNotNull { pair ->
                val kind = AudioOutputKind.entries.firstOrNull { it.name == pair.substringBefore('=').trim() }
                val ms = pair.substringAfter('=', "").trim().toIntOrNull()
                if (kind == null || ms == null) null else kind to ms
            }.toMap(),
        )
    }
}
