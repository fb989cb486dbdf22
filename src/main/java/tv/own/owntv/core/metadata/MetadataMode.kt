package tv.own.owntv.core.metadata

/**
 * How titles use the metadata service: not at all, to fill what the provider leaves out, or with the service's
 * fields winning over the provider's. [enrich] tells whether the service is asked at all.
 */
enum class MetadataMode(val enrich: Boolean) {
    OFF(enrich = false),
    PROVIDER_FIRST(enrich = true),
    METADATA_FIRST(enrich = true),
}
