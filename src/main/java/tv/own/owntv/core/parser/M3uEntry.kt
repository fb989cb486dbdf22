/*
 * Holds one playlist channel or title: its stream URL, guide attributes, catch-up settings,
 * request headers and DRM setup.
 */
package tv.own.owntv.core.parser

import tv.own.owntv.core.drm.DrmConfig
import tv.own.owntv.core.player.ManifestType

/**
 * Una entrada del M3U.
 */
data class M3uEntry(
    val name: String,
    val streamUrl: String,
    val logo: String?,
    val groupTitle: String?,
    val tvgId: String?,
    val tvgChno: Int?,
    val type: String?,
    val tvgType: String?,
    val catchup: String?,
    val catchupSource: String?,
    val catchupDays: Int?,
    val headers: Map<String, String> = emptyMap(),
    val drm: DrmConfig? = null,
    val manifestType: ManifestType? = null,
    /**
     * Corrección de catch-up en minutos.
     */
    val catchupCorrectionMin: Int = 0,
) {
    /**
     * True when either type attribute is series; the parser lower-cases both, so an exact match is
     * enough.
     */
    val isSeries: Boolean
        get() = type == "series" || tvgType == "series"

    /**
     * Every series also counts as VOD, as does vod or movie in either type field.
     */
    val isVod: Boolean
        get() = isSeries ||
            type == "vod" || type == "movie" ||
            tvgType == "vod" || tvgType == "movie"
}
