package tv.own.owntv.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import tv.own.owntv.core.model.HlsSupport
import tv.own.owntv.core.model.SourceType

/**
 * One configured source with its credentials, sync switches and per-source playback overrides. The
 * override fields mark "not set" in more than one way: -1 for livePrerollSecs and
 * liveLatencyCustomSecs, null for the string and nullable Int overrides, and 0 for maxConnections
 * and maxConnectionsProbedAt. Keep that split when adding fields. createdAt defaults to the clock
 * at construction, so each new instance gets its own time, while copy() keeps the existing value
 * unless one is passed.
 */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val type: SourceType,
    val url: String,
    val username: String? = null,
    val password: String? = null,
    /** Portal source: stored MAC (media player). */
    val mac: String? = null,
    /** Serial number sent in the Stalker portal handshake. */
    val stalkerSerialNumber: String? = null,
    /** Override for Stalker `device_id` (hashed against MAC when empty). */
    val stalkerDeviceId: String? = null,
    val stalkerDeviceId2: String? = null,
    val stalkerSignature: String? = null,
    val userAgent: String? = null,
    /** Optional external XMLTV / EPG URL for Xtream and Stalker; EPG-only sources use [url]. */
    val epgUrl: String? = null,
    val syncLive: Boolean = true,
    val syncMovies: Boolean = true,
    val syncSeries: Boolean = true,
    /** Xtream: bulk-import portal EPG after catalog sync. Stalker: allow on-demand HTTP fallback from EPG screens. */
    val importPortalEpg: Boolean = true,
    /** Result of the HLS support probe for this source. */
    val hlsSupported: HlsSupport = HlsSupport.UNKNOWN,
    /**
     * Per-source player preference. `true` means this source's
     * working streams are HLS, so the player should open them with
     * HLS intent rather than the codec-driven default.
     */
    val preferHls: Boolean = false,
    /**
     * Optional: per-source seconds of forced pre-roll for live HLS
     * tune. -1 = inherit from the global Settings pref.
     * 0..N = override.
     */
    val livePrerollSecs: Int = -1,
    /**
     * Per-source live engine override. Stored as the enum's `name()`.
     * `null` = inherit the global Settings pref.
     */
    val liveEnginePreference: String? = null,
    /**
     * Per-source live latency strategy override. Stored as a
     * `name()`. `null` = inherit the global default.
     */
    val liveLatencyMode: String? = null,
    /**
     * Per-source custom hold-back in seconds. -1 = use the global
     * default.
     */
    val liveLatencyCustomSecs: Int = -1,
    /**
     * Portal's per-account concurrent-stream cap (Xtream
     * `max_connections`, Stalker `max_online`). 0 means "never probed".
     */
    val maxConnections: Int = 0,
    /** Time of the last [maxConnections] probe; 0 means never. */
    val maxConnectionsProbedAt: Long = 0L,
    val createdAt: Long = System.currentTimeMillis(),
    val lastSyncAt: Long? = null,
    val catchupTimezone: String? = null,
    val catchupOffsetMin: Int? = null,
    val vodEnginePreference: String? = null,
    val liveTuneTimeoutSecs: Int? = null,
    val httpReferer: String? = null,
    val serverTimeZone: String? = null,
)
