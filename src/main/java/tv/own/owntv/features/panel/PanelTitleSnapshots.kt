package tv.own.owntv.features.panel

import java.util.concurrent.ConcurrentHashMap
import tv.own.owntv.features.shell.components.VodTitleInfo

/**
 * Process-lifetime snapshot cache of title metadata per key. Each new snapshot is
 * merged over the previous one, so fields missing from the newer snapshot keep
 * their earlier values.
 */
object PanelTitleSnapshots {
    private val rows = ConcurrentHashMap<String, VodTitleInfo>()

    fun merge(key: String?, next: VodTitleInfo?): VodTitleInfo? {
        // A null key or snapshot returns null and leaves the cache untouched.
        if (key == null || next == null) return null
        val prev = rows[key]
        val merged = if (prev == null) next else next.copy(
            // Without a new logo, the previous backdrop stays paired with the previous logo.
            logoUrl = next.logoUrl ?: prev.logoUrl,
            backdropUrl = if (next.logoUrl == null && prev.logoUrl != null) prev.backdropUrl
            else next.backdropUrl ?: prev.backdropUrl,
            // Missing, blank or empty fields fall back to the previous snapshot.
            plot = next.plot?.takeIf { it.isNotBlank() } ?: prev.plot,
            cast = next.cast.ifEmpty { prev.cast },
            genres = next.genres.ifEmpty { prev.genres },
            year = next.year ?: prev.year,
            runtimeSecs = next.runtimeSecs ?: prev.runtimeSecs,
            rating = next.rating ?: prev.rating,
        )
        // Crude bound: drop everything once the cache grows past 200 entries.
        if (rows.size > 200) rows.clear()
        // prev was read before the clear, so this key still merges over its old values and
        // survives as the only entry.
        rows[key] = merged
        return merged
    }
}
