/*
 * Turns a panel's VOD info JSON into a small details record, then uses that record to fill gaps in
 * an existing VodTitleInfo. parse reads from the nested "info" object if there is one, trying
 * alternate keys in a fixed order for each field. merge keeps the base title's values and falls
 * back to the parsed ones.
 */
package tv.own.owntv.features.panel

import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.features.shell.components.VodTitleInfo

data class PanelVodDetails(
    val plot: String?,
    val backdrop: String?,
    val logo: String?,
    val runtime: Int?,
    val genres: List<String>,
) {
    /**
     * Base values win when present, and a blank plot or backdrop counts as missing. The backdrop
     * falls back to the poster URL last, and genres are replaced only when the base list is empty.
     */
    fun merge(base: VodTitleInfo): VodTitleInfo =
        base.copy(
            plot = base.plot?.takeIf { it.isNotBlank() } ?: plot,
            backdropUrl = base.backdropUrl?.takeIf { it.isNotBlank() } ?: backdrop ?: base.posterUrl,
            logoUrl = base.logoUrl ?: logo,
            runtimeSecs = base.runtimeSecs ?: runtime,
            genres = base.genres.ifEmpty { genres },
        )

    companion object {
        fun parse(json: JSONObject): PanelVodDetails {
            val info = json.optJSONObject("info") ?: json
            // duration_secs is used as seconds, while episode_run_time is read as minutes, so "45"
            // becomes 2700. Results that are not positive are dropped below.
            val runtime = parseText(info, "duration_secs")?.toIntOrNull()
                ?: parseText(info, "episode_run_time")?.toIntOrNull()?.times(60)
            return PanelVodDetails(
                plot = parseText(info, "plot") ?: parseText(info, "description"),
                backdrop = parseImage(info, "backdrop_path")
                    ?: parseImage(info, "backdrop")
                    ?: parseImage(info, "cover_big")
                    ?: parseImage(info, "movie_image"),
                logo = parseImage(info, "logo"),
                runtime = runtime?.takeIf { it > 0 },
                genres = parseText(info, "genre")
                    ?.split(',', '/')
                    ?.map { it.trim() }
                    ?.filter { it.isNotBlank() }
                    ?: emptyList(),
            )
        }

        private fun parseText(info: JSONObject, key: String): String? {
            val value = info.optString(key).trim()
            // Values that are blank or the literal text "null" both come back as null.
            return value.takeIf { it.isNotBlank() && it != "null" }
        }

        private fun parseImage(info: JSONObject, key: String): String? {
            val raw = info.opt(key)
            val value = when (raw) {
                is JSONArray -> List(raw.length()) { i -> raw.optString(i) }.firstOrNull { it.startsWith("http") }
                is String -> raw
                else -> null
            }
            return value?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        }
    }
}
