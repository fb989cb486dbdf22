package tv.own.owntv.player

/** A decoder strategy, as the UI holds it. */
sealed interface DecoderSpec {
    /**
     * Data classes compare by value, so all default-built Software() instances are equal.
     */
    data class Software(val gpu: Boolean = false) : DecoderSpec

    data class Hardware(val direct: Boolean = false) : DecoderSpec

    /** A decoder selected by its name in [value]. */
    data class Named(val value: String, val hardware: Boolean = false, val direct: Boolean = false) : DecoderSpec
}
