package tv.own.owntv.core.player

/**
 * An explicit ExoPlayer⇄mpv engine-routing preference. The FIRST modes pick the
 * starting engine and allow handover to the other one; the ONLY modes pin a single
 * engine and block handover.
 */
enum class EnginePreference {
    /** Exo first, switchable to mpv (handover allowed). */
    EXO_FIRST,

    /** mpv first, switchable to Exo (handover allowed). */
    MPV_FIRST,

    /** Exo as the only engine: handover blocked. */
    EXO_ONLY,

    /** mpv as the only engine: handover blocked. */
    MPV_ONLY;

    /** True when the launch must start on mpv. */
    val startsOnMpv: Boolean get() = this == MPV_FIRST || this == MPV_ONLY

    /** True when the live session may hand over to the other engine. */
    val allowsHandover: Boolean get() = this == EXO_FIRST || this == MPV_FIRST

    /**
     * For either engine, firstOn(onMpv).startsOnMpv and onlyOn(onMpv).startsOnMpv both equal
     * onMpv. The first result allows handover; the second blocks it.
     */
    companion object {
        /** The FIRST preference for the given starting engine. */
        fun firstOn(onMpv: Boolean): EnginePreference = if (onMpv) MPV_FIRST else EXO_FIRST

        /** The ONLY preference for the given engine. */
        fun onlyOn(onMpv: Boolean): EnginePreference = if (onMpv) MPV_ONLY else EXO_ONLY
    }
}
