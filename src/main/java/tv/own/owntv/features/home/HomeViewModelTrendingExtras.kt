/*
 * Builds extra trending-card data from cached details, a version count and a logo, with each
 * lookup falling back to a default.
 */
package tv.own.owntv.features.home

import org.json.JSONArray
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.metadata.MetadataImages

internal suspend fun HomeViewModel.trendingExtras(item: TrendingHomeItem): TrendingExtras {
    // Any failure while resolving details leaves cache null.
    val cache = runCatching { resolveTrendingDetails(item).cache }.getOrNull()
    // Missing or unparseable JSON yields an empty list, and blank entries are skipped.
    val genres = cache?.genresJson?.let { json ->
        runCatching { JSONArray(json) }.getOrNull()?.let { array ->
            (0 until array.length()).mapNotNull { i ->
                array.optString(i).takeIf(String::isNotBlank)
            }
        }
    } ?: emptyList()
    // A failed count falls back to one version.
    val version = runCatching { versionCount(item) }.getOrDefault(1)
    // Logo taken from the cached trending details.
    val logo = MetadataImages.logo(cache?.logoPath)
    return TrendingExtras(genres = genres, versions = version, logoUrl = logo)
}
