package tv.own.owntv.core.stalker

import tv.own.owntv.core.database.entity.SourceEntity

/** What a Stalker portal knows a set-top box by: its portal, MAC, User-Agent and device ids. */
data class StalkerCredentials(
    val portalUrl: String,
    val mac: String,
    val userAgent: String,
    val serialNumber: String? = null,
    val deviceId: String? = null,
    val deviceId2: String? = null,
    val signature: String? = null,
    val referer: String? = null,
) {
    companion object {
        /** A MAG box's User-Agent, for sources that name none. */
        const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"

        fun of(source: SourceEntity) = StalkerCredentials(
            portalUrl = source.url,
            mac = StalkerClient.canonicalizeMac(source.mac.orEmpty()) ?: source.mac.orEmpty(),
            userAgent = source.userAgent?.ifBlank { null } ?: DEFAULT_USER_AGENT,
            serialNumber = source.stalkerSerialNumber,
            deviceId = source.stalkerDeviceId,
            deviceId2 = source.stalkerDeviceId2,
            signature = source.stalkerSignature,
            referer = source.httpReferer,
        )
    }
}
