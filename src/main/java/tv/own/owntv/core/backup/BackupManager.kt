/*
 * Turns the user's profiles, sources, settings and user data into one JSON root and back. [export]
 * fills the root by section and seals it when a password is given, while [userDataEntries] and
 * [entry] describe each item by its source and provider id rather than its local row id. [restore]
 * opens the file through [readBackup] and hands profiles and sources to BackupRestorer, whose id
 * maps then rewrite the settings and user-data entries for this device. Mapped entries go through
 * the resolver's pending store, so items not yet synced land later. [profileFrom] and [sourceFrom]
 * parse rows for the restorer.
 */
package tv.own.owntv.core.backup

import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ItemKey
import tv.own.owntv.core.database.dao.MetadataDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.dao.TombstoneDao
import tv.own.owntv.core.database.dao.UserDataKeyDao
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.HlsSupport
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Writes the chosen sections of the user's data to a backup file, inspects one, and restores it,
 * matching its profiles and sources to the ones on this device. With a password the whole file is
 * sealed in a [BackupContainer] and carries the credentials; without one the credentials stay out.
 */
class BackupManager(
    internal val profileDao: ProfileDao,
    internal val sourceDao: SourceDao,
    internal val metadataDao: MetadataDao,
    internal val settings: SettingsRepository,
    private val favoriteDao: FavoriteDao,
    private val historyDao: HistoryDao,
    private val progressDao: ProgressDao,
    private val tombstoneDao: TombstoneDao,
    private val keys: UserDataKeyDao,
    private val resolver: UserDataResolver,
) {
    /**
     * SOURCES, CUSTOMIZE and SETTINGS pick JSON keys, while the other four pick user-data kinds
     * through SECTION_KINDS.
     */
    enum class Section { SOURCES, CUSTOMIZE, SETTINGS, FAVORITES, HISTORY, RESUME, MANUAL_REORDER }

    /** What a backup file holds: [otherDevice] when it was made on another install. */
    data class Inspection(val sections: Set<Section>, val hasCrypto: Boolean, val sealed: Boolean, val otherDevice: Boolean)

    /** How a restore went: rows still waiting for their items to sync, and sources that could not be restored. */
    data class RestoreResult(val pendingUserData: Int, val skippedSources: Int)

    suspend fun export(file: File, sections: Set<Section>, password: String?) {
        val withCredentials = !password.isNullOrEmpty()
        /**
         * The device identity lets an inspection tell whether the file came from another install.
         */
        val root = JSONObject().put("version", 1).put("device", settings.deviceIdentity().toJson())
        if (Section.SOURCES in sections) {
            val profiles = profileDao.getAllOnce()
            root.put("profiles", JSONArray(profiles.map { profileJson(it, withCredentials) }))
            root.put("sources", JSONArray(sourceDao.getAllOnce().map { sourceJson(it, withCredentials) }))
            val links = JSONArray()
            // Links use this device's ids, the same ids written in the profiles and sources
            // arrays, so a restore can remap both ends.
            for (p in profiles) for (sid in sourceDao.sourceIdsForProfile(p.id)) {
                links.put(JSONObject().put("profileId", p.id).put("sourceId", sid))
            }
            root.put("links", links)
        }
        val fromSettings = settings.exportBackup()
        for (key in fromSettings.keys()) {
            // Any settings key outside CUSTOMIZE_KEYS counts as SETTINGS; "homeConfigs", for
            // example, is written only when CUSTOMIZE is chosen.
            val section = if (key in CUSTOMIZE_KEYS) Section.CUSTOMIZE else Section.SETTINGS
            if (section in sections) root.put(key, fromSettings.get(key))
        }
        /**
         * For {FAVORITES, MANUAL_REORDER} the kinds are {fav, order, member, sort}; "tomb" belongs
         * to no section, so exports from here carry no deletions, and with no kinds the "userData"
         * key is left out.
         */
        val kinds = sections.flatMap { SECTION_KINDS[it].orEmpty() }.toSet()
        if (kinds.isNotEmpty()) root.put("userData", userDataEntries(kinds))
        val bytes = root.toString().toByteArray()
        /**
         * The password is non-null here because withCredentials is true only for a non-empty
         * password.
         */
        file.writeBytes(if (withCredentials) BackupContainer.seal(bytes, password!!) else bytes)
        /**
         * The recorded size is the file on disk, so for a sealed file it includes the header,
         * salt, nonce and tag.
         */
        settings.recordBackup(System.currentTimeMillis(), file.length(), withCredentials, file.absolutePath)
    }

    /**
     * Failures come back inside the Result instead of being thrown.
     */
    suspend fun inspect(file: File, password: String?): Result<Inspection> = readSections(file, this, password)

    /** The backup's root and the function that reads its (possibly sealed) credential fields. */
    fun readBackup(file: File, password: String?): Pair<JSONObject, (Any?) -> String?> {
        val bytes = file.readBytes()
        // The header is read again from the file itself; a sealed file with a missing or wrong
        // password throws WrongPasswordException here.
        val plain = if (BackupContainer.probe(file) == BackupContainer.Kind.ENCRYPTED_CONTAINER) {
            BackupContainer.open(bytes, password)
        } else {
            bytes
        }
        // The returned reader decrypts nothing, because credentials were sealed along with the
        // whole file: it keeps non-empty strings and turns anything else into null.
        return JSONObject(String(plain)) to { v: Any? -> (v as? String)?.takeIf { it.isNotEmpty() } }
    }

    suspend fun restore(file: File, password: String?, sections: Set<Section>): RestoreResult {
        val (root, unseal) = readBackup(file, password)
        // The marker is set before any write and cleared only after the user data is resolved, so
        // a restore that throws midway leaves it set.
        settings.markRestoreStarted(file.name)
        val profileIdMap = HashMap<Long, Long>()
        val sourceIdMap = HashMap<Long, Long>()
        val skipped = Ref.IntRef()
        // Missing arrays become empty ones; afterwards the two maps translate backup profile and
        // source ids to this device's ids, and skipped holds the count reported as skippedSources.
        BackupRestorer(
            this, root.optJSONArray("profiles") ?: JSONArray(), unseal, Section.SOURCES in sections, profileIdMap,
            root.optJSONArray("sources") ?: JSONArray(), skipped, sourceIdMap, root, ArrayList(),
        ).restore()
        val chosen = JSONObject()
        for (key in root.keys()) {
            val section = if (key in CUSTOMIZE_KEYS) Section.CUSTOMIZE else Section.SETTINGS
            // Keys in NOT_SETTINGS never reach settings, whichever sections are chosen.
            if (key !in NOT_SETTINGS && section in sections) chosen.put(key, root.get(key))
        }
        // Settings get the device's profile ids and the source map, so values that name a source
        // or profile can be rewritten for this install.
        settings.importBackup(chosen, profileDao.getAllOnce().map { it.id }.toSet(), sourceIdMap)
        val kinds = sections.flatMap { SECTION_KINDS[it].orEmpty() }.toSet()
        val entries = root.optJSONArray("userData") ?: JSONArray()
        val mapped = JSONArray()
        for (i in 0 until entries.length()) {
            val e = entries.getJSONObject(i)
            if (e.optString("kind") !in kinds) continue
            // Entries whose profile or source has no device id are dropped, not kept pending.
            val pid = profileIdMap[e.optLong("p")] ?: continue
            val sid = sourceIdMap[e.optLong("s")] ?: continue
            // The entry is copied through its text so the root stays untouched; only p and s
            // change, and rid still finds the local item.
            mapped.put(JSONObject(e.toString()).put("p", pid).put("s", sid))
        }
        resolver.addPending(mapped)
        // Every mapped entry is stored as pending first; the count still unresolved is returned as
        // pendingUserData.
        val pending = resolver.resolvePending()
        settings.clearRestoreMarker()
        return RestoreResult(pending, skipped.element)
    }

    /**
     * Favourites, history, resume points and manual orders (a context's items, a custom category's members, a
     * series' episode order) of [kinds] as device-independent entries, with the deletions ("tomb").
     */
    suspend fun userDataEntries(kinds: Set<String>): JSONArray {
        val out = JSONArray()
        for (p in profileDao.getAllOnce()) {
            for (type in MediaType.entries) {
                // History and resume points are read per profile and media type, while the
                // remaining kinds are read in one call each.
                if ("his" in kinds) for (h in historyDao.getForProfileType(p.id, type)) {
                    entry("his", p.id, type, h.contentId, h.watchedAt)?.let(out::put)
                }
                if ("prog" in kinds) for (r in progressDao.getForProfileType(p.id, type)) {
                    // An item with no key or provider id yields no entry and is skipped.
                    val e = entry("prog", p.id, type, r.itemId, r.updatedAt) ?: continue
                    // The series' provider id lets the resolver attach the resume point to this
                    // device's series.
                    r.seriesId?.let { keys.seriesKey(it)?.remoteId }?.let { e.put("srid", it) }
                    out.put(e.put("pos", r.positionMs).put("dur", r.durationMs))
                }
            }
        }
        if ("order" in kinds) for (o in resolver.contentOrderDao.getAllOnce()) {
            // Orders, members and series sorts have no timestamp, so "at" is 0.
            entry("order", o.profileId, o.mediaType, o.itemId, 0)?.let { out.put(it.put("c", o.contextKey).put("pos", o.position)) }
        }
        if ("member" in kinds) for (m in resolver.customCategoryDao.getAllOnce()) {
            entry("member", m.profileId, m.mediaType, m.itemId, 0)?.let { out.put(it.put("c", m.contextKey).put("pos", m.position)) }
        }
        if ("sort" in kinds) for (o in resolver.seriesSortOrderDao.getAllOnce()) {
            entry("sort", o.profileId, MediaType.SERIES, o.seriesId, 0)?.let { out.put(it.put("sd", o.seasonsDescending).put("ed", o.episodesDescending)) }
        }
        if ("fav" in kinds) for (f in favoriteDao.getAllOnce()) entry("fav", f.profileId, f.type, f.itemId, f.addedAt)?.let(out::put)
        if ("tomb" in kinds) for (t in tombstoneDao.getAllOnce()) {
            // The identity reads "TYPE:id", for example "MOVIE:42" becomes MOVIE and 42; one whose
            // type or id does not parse is skipped.
            val type = runCatching { MediaType.valueOf(t.identity.substringBefore(':')) }.getOrNull() ?: continue
            val id = t.identity.substringAfter(':').toLongOrNull() ?: continue
            // "kind" is "tomb" for every deletion, while "k" keeps which kind of row was deleted.
            entry("tomb", t.profileId, type, id, t.deletedAt)?.let { out.put(it.put("k", t.kind)) }
        }
        return out
    }

    /**
     * Returns null when the item has no key or no provider id; "oid" keeps the local id and "s" is
     * the item's own source.
     */
    private suspend fun entry(kind: String, pid: Long, type: MediaType, id: Long, at: Long): JSONObject? {
        val key: ItemKey = when (type) {
            MediaType.LIVE -> keys.channelKey(id)
            MediaType.MOVIE -> keys.movieKey(id)
            MediaType.SERIES -> keys.seriesKey(id)
            MediaType.EPISODE -> keys.episodeKey(id)
        } ?: return null
        val rid = key.remoteId ?: return null
        return JSONObject().put("kind", kind).put("p", pid).put("t", type.name).put("oid", id)
            .put("s", key.sourceId).put("rid", rid).put("at", at)
    }

    /**
     * putOpt leaves out a null pinHash, and without a password no pinHash is written at all.
     */
    private fun profileJson(p: ProfileEntity, withCredentials: Boolean) = JSONObject()
        .put("id", p.id).put("name", p.name).put("avatarId", p.avatarId).put("avatarColor", p.avatarColor)
        .put("isKids", p.isKids).put("createdAt", p.createdAt)
        .apply { if (withCredentials) putOpt("pinHash", p.pinHash) }

    /**
     * getString throws when a profile has no name; a missing createdAt becomes the current time.
     */
    internal fun profileFrom(o: JSONObject, unseal: (Any?) -> String?) = ProfileEntity(
        id = o.optLong("id"),
        name = o.getString("name"),
        avatarId = o.optInt("avatarId"),
        avatarColor = o.optInt("avatarColor"),
        isKids = o.optBoolean("isKids"),
        pinHash = unseal(o.opt("pinHash")),
        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
    )

    private fun sourceJson(s: SourceEntity, withCredentials: Boolean) = JSONObject()
        .put("id", s.id).put("name", s.name).put("type", s.type.name).put("url", s.url).putOpt("username", s.username)
        .putOpt("userAgent", s.userAgent).putOpt("epgUrl", s.epgUrl).put("syncLive", s.syncLive)
        .put("syncMovies", s.syncMovies).put("syncSeries", s.syncSeries).put("importPortalEpg", s.importPortalEpg)
        .put("preferHls", s.preferHls).put("livePrerollSecs", s.livePrerollSecs)
        .putOpt("liveEnginePreference", s.liveEnginePreference).putOpt("liveLatencyMode", s.liveLatencyMode)
        .put("liveLatencyCustomSecs", s.liveLatencyCustomSecs).putOpt("catchupTimezone", s.catchupTimezone)
        .putOpt("catchupOffsetMin", s.catchupOffsetMin).putOpt("vodEnginePreference", s.vodEnginePreference)
        .putOpt("liveTuneTimeoutSecs", s.liveTuneTimeoutSecs).putOpt("httpReferer", s.httpReferer)
        .put("maxConnections", s.maxConnections).put("maxConnectionsProbedAt", s.maxConnectionsProbedAt)
        .put("hlsSupported", s.hlsSupported.code)
        .apply {
            if (withCredentials) {
                putOpt("password", s.password).putOpt("mac", s.mac).putOpt("stalkerSerialNumber", s.stalkerSerialNumber)
                putOpt("stalkerDeviceId", s.stalkerDeviceId).putOpt("stalkerDeviceId2", s.stalkerDeviceId2)
                putOpt("stalkerSignature", s.stalkerSignature)
            }
        }

    /** Null when the object is no restorable source (no known type or no address). */
    internal fun sourceFrom(o: JSONObject, unseal: (Any?) -> String?): SourceEntity? {
        // The type must equal an enum name exactly, and a blank or missing url also rejects the
        // source.
        val type = SourceType.entries.firstOrNull { it.name == o.optString("type") } ?: return null
        val url = o.optString("url").takeIf { it.isNotBlank() } ?: return null
        // text gives null for a key that is absent or JSON null, and int gives null unless the key
        // holds a value.
        fun text(k: String) = if (o.isNull(k)) null else o.optString(k)
        fun int(k: String) = if (o.has(k) && !o.isNull(k)) o.getInt(k) else null
        // Absent fields take these defaults: the name falls back to the url, the sync flags to
        // true, and livePrerollSecs and liveLatencyCustomSecs to -1.
        return SourceEntity(
            id = o.optLong("id"), name = o.optString("name", url), type = type, url = url, username = text("username"),
            password = unseal(o.opt("password")), mac = unseal(o.opt("mac")),
            stalkerSerialNumber = unseal(o.opt("stalkerSerialNumber")), stalkerDeviceId = unseal(o.opt("stalkerDeviceId")),
            stalkerDeviceId2 = unseal(o.opt("stalkerDeviceId2")), stalkerSignature = unseal(o.opt("stalkerSignature")),
            userAgent = text("userAgent"), epgUrl = text("epgUrl"), syncLive = o.optBoolean("syncLive", true),
            syncMovies = o.optBoolean("syncMovies", true), syncSeries = o.optBoolean("syncSeries", true),
            importPortalEpg = o.optBoolean("importPortalEpg", true), hlsSupported = HlsSupport.fromCode(o.optInt("hlsSupported")),
            preferHls = o.optBoolean("preferHls"), livePrerollSecs = o.optInt("livePrerollSecs", -1),
            liveEnginePreference = text("liveEnginePreference"), liveLatencyMode = text("liveLatencyMode"),
            liveLatencyCustomSecs = o.optInt("liveLatencyCustomSecs", -1), maxConnections = o.optInt("maxConnections"),
            maxConnectionsProbedAt = o.optLong("maxConnectionsProbedAt"), catchupTimezone = text("catchupTimezone"),
            catchupOffsetMin = int("catchupOffsetMin"), vodEnginePreference = text("vodEnginePreference"),
            liveTuneTimeoutSecs = int("liveTuneTimeoutSecs"), httpReferer = text("httpReferer"),
        )
    }

    private companion object {
        /**
         * Top-level keys that belong to CUSTOMIZE; every other settings key belongs to SETTINGS.
         */
        val CUSTOMIZE_KEYS = setOf("homeConfigs", "hideNewCategories", "customizePins")
        val NOT_SETTINGS = setOf("version", "device", "profiles", "sources", "links", "userData", "crypto")
        val SECTION_KINDS = mapOf(
            Section.FAVORITES to setOf("fav"), Section.HISTORY to setOf("his"), Section.RESUME to setOf("prog"),
            Section.MANUAL_REORDER to setOf("order", "member", "sort"),
        )
    }
}

/** The key two profiles share when they are the same person: the name without case or outer spaces. */
internal fun profileMatchKey(name: String): String = name.trim().lowercase()

/** The device source that a backup source stands for: same kind, same address (less a trailing slash), same user. */
internal fun matchSourceForRestore(device: List<SourceEntity>, incoming: SourceEntity): SourceEntity? = device.firstOrNull {
    it.type == incoming.type && it.url.trimEnd('/').equals(incoming.url.trimEnd('/'), ignoreCase = true) &&
        it.username.orEmpty() == incoming.username.orEmpty()
}
