package tv.own.owntv.core.model

/**
 * HLS playback capability of the device, stored as its integer [code].
 */
enum class HlsSupport(val code: Int) {
    /** Not determined yet. */
    UNKNOWN(0),
    /**
     * Codes are the stored form, so existing entries must keep their numbers.
     */
    SUPPORTED(1),
    UNSUPPORTED(2);

    companion object {
        /** Unknown codes map to [UNKNOWN]. */
        fun fromCode(code: Int): HlsSupport =
            entries.firstOrNull { it.code == code } ?: UNKNOWN

        /**
         * Never returns UNKNOWN; that only comes from fromCode.
         */
        fun of(supported: Boolean): HlsSupport = if (supported) SUPPORTED else UNSUPPORTED
    }
}
