package tv.own.owntv.core.metadata

/** The metadata settings a request needs: the mode, who pays for the service ([tier]), language and address. */
data class MetadataConfig(
    val mode: MetadataMode,
    val tier: Tier,
    val language: String,
    val serverUrl: String,
    val apiKey: String,
) {
    /** The user's own service key ([OWN_KEY], sent as `api_key`), or the app's shared worker ([SHARED]). */
    enum class Tier { SHARED, OWN_KEY }

    /** The service's address: the metadata server URL setting, else the host of the tier, ending in "/". */
    val baseUrl: String
        get() = serverUrl.ifBlank {
            if (tier == Tier.OWN_KEY) "https://metadata.example/" else "https://metadata-worker.example/"
        }.let { if (it.endsWith("/")) it else "$it/" }
}
