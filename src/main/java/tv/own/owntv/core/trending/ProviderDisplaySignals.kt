/*
 * Carries the quality tier and capability list parsed from raw provider metadata.
 */
package tv.own.owntv.core.trending

data class ProviderDisplaySignals(
    val quality: AdvertisedQuality,
    val capabilities: List<String>,
)
