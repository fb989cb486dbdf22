/*
 * Turns the companion page's decoded form map into a CompanionPayload. Every text field is trimmed
 * and a missing one becomes empty; the type and the three sync choices fall back to defaults when
 * no enum name matches.
 */
package tv.own.owntv.core.companion

import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.sync.SyncScopeChoice

/** A source sent from the phone's browser; it fills the add-source form. */
data class CompanionPayload(
    val type: SourceType,
    val name: String,
    val server: String,
    val user: String,
    val pass: String,
    val portalUrl: String,
    val mac: String,
    val serialNumber: String,
    val deviceId: String,
    val deviceId2: String,
    val signature: String,
    val userAgent: String,
    val epgUrl: String,
    val isDefault: Boolean,
    val autoRefresh: String,
    val syncLive: SyncScopeChoice,
    val syncMovies: SyncScopeChoice,
    val syncSeries: SyncScopeChoice,
) {
    companion object {
        /** Reads the companion page's form, whose fields carry the property names. */
        fun fromForm(form: Map<String, String>): CompanionPayload {
            // An absent key and a blank value both give "".
            fun text(key: String) = form[key].orEmpty().trim()
            // Matches the enum name case-insensitively, so "later" gives Later; an unknown or
            // empty value gives Now.
            fun scope(key: String) = SyncScopeChoice.entries.firstOrNull { it.name.equals(text(key), true) }
                ?: SyncScopeChoice.Now
            // The type falls back to XTREAM by the same kind of match. The checkbox is sent as
            // "on" only when checked, so absent means false. autoRefresh passes through as text.
            return CompanionPayload(
                type = SourceType.entries.firstOrNull { it.name.equals(text("type"), true) } ?: SourceType.XTREAM,
                name = text("name"),
                server = text("server"),
                user = text("user"),
                pass = text("pass"),
                portalUrl = text("portalUrl"),
                mac = text("mac"),
                serialNumber = text("serialNumber"),
                deviceId = text("deviceId"),
                deviceId2 = text("deviceId2"),
                signature = text("signature"),
                userAgent = text("userAgent"),
                epgUrl = text("epgUrl"),
                isDefault = text("isDefault").let { it == "on" || it == "true" },
                autoRefresh = text("autoRefresh"),
                syncLive = scope("syncLive"),
                syncMovies = scope("syncMovies"),
                syncSeries = scope("syncSeries"),
            )
        }
    }
}
