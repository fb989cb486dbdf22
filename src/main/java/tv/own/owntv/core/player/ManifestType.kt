package tv.own.owntv.core.player

/**
 * A stream's manifest kind as a playlist names it (`#KODIPROP:inputstream.adaptive.manifest_type`).
 * Stored in a row's manifestType column as the text of [encode].
 */
enum class ManifestType {
    DASH, HLS, SMOOTH;

    companion object {
        fun encode(type: ManifestType?): String? = type?.name

        /** mpd/dash, hls/m3u8, ism/smooth (any case); null for anything else. */
        fun parse(raw: String?): ManifestType? = when (raw?.trim()?.lowercase()) {
            "mpd", "dash" -> DASH
            "hls", "m3u8" -> HLS
            "ism", "smooth", "smoothstreaming" -> SMOOTH
            else -> null
        }
    }
}
