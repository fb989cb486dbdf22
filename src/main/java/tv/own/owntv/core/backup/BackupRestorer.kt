package tv.own.owntv.core.backup

import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.ProfileSourceCrossRef
import tv.own.owntv.core.model.HlsSupport

/**
 * Restores profiles, sources and their links from a backup, recording how backup ids
 * map to device ids in [profileIdMap] and [sourceIdMap].
 */
internal class BackupRestorer(
    private val manager: BackupManager,
    private val fileProfiles: JSONArray,
    private val unseal: (Any?) -> String?,
    private val applySources: Boolean,
    private val profileIdMap: HashMap<Long, Long>,
    private val fileSources: JSONArray,
    private val skippedSources: Ref.IntRef,
    private val sourceIdMap: HashMap<Long, Long>,
    private val root: JSONObject,
    private val restoredAvatars: ArrayList<Pair<Long, JSONObject>>,
) {
    suspend fun restore() {
        // Pass 1 — Profiles: match by name key; UPDATE an existing match or INSERT the
        // rest, remapping ids so later references stay valid.
        val deviceProfilesMut = manager.profileDao.getAllOnce()
        val deviceProfiles = HashMap<String, ProfileEntity>().apply {
            // Device profiles sharing a match key collapse to the last one read, so only that one
            // can be updated. Inserted profiles are never added here, so two backup profiles with
            // one new key both insert.
            for (p in deviceProfilesMut) put(profileMatchKey(p.name), p)
        }
        // Ids already used on the device, so an insert never reuses one.
        val usedIds = HashSet<Long>().apply { deviceProfilesMut.forEach { add(it.id) } }
        // Profiles go first and sources second because pass 3 needs both id maps filled.
        for (i in 0 until fileProfiles.length()) {
            val incoming = manager.profileFrom(fileProfiles.getJSONObject(i), unseal)
            val match = deviceProfiles[profileMatchKey(incoming.name)]
            if (match != null) {
                // UPDATE the existing profile, keeping its local id. A null backup
                // pinHash keeps the existing local hash.
                if (applySources) {
                    manager.profileDao.update(
                        match.copy(
                            avatarColor = incoming.avatarColor,
                            avatarId = incoming.avatarId,
                            isKids = incoming.isKids,
                            pinHash = incoming.pinHash ?: match.pinHash,
                        ),
                    )
                }
                // The mapping is recorded even when applySources is false, although links are then
                // not restored.
                profileIdMap[incoming.id] = match.id
                if (applySources) {
                    claimedAvatar(i, match.id)
                }
            } else if (applySources) {
                // INSERT keeping the original id when it is free; otherwise let the
                // database assign a fresh one.
                val collides = incoming.id <= 0 || usedIds.contains(incoming.id)
                val row = if (collides) incoming.copy(id = 0) else incoming
                val localId = manager.profileDao.insert(row)
                // With a free id, the row's own id is used as the landed id rather than the insert
                // result. Backup id 5 on a device using {1, 3} lands as 5; backup id 3 is reset to
                // 0 and takes the database's id.
                val landed = if (collides) localId else row.id
                // Recording the landed id makes a later backup profile with the same id collide
                // instead of reusing it.
                usedIds.add(landed)
                profileIdMap[incoming.id] = landed
                claimedAvatar(i, landed)
            }
        }
        // Pass 2 — Sources: UPDATE a matching device source, else INSERT. Each device
        // source is claimed at most once so two backup sources can never both reuse one
        // device row.
        val deviceSrcList = ArrayList(manager.sourceDao.getAllOnce())
        // Built before any match is removed, so a claimed device id still counts as used and an
        // insert cannot take it.
        val usedSrcIds = HashSet(deviceSrcList.map { it.id })
        for (i in 0 until fileSources.length()) {
            val fs = fileSources.getJSONObject(i)
            val fsrc = manager.sourceFrom(fs, unseal)
            // Counted whether or not sources are applied.
            if (fsrc == null) {
                // Not a restorable source: count it as skipped.
                skippedSources.element += 1
                continue
            }
            val match = matchSourceForRestore(deviceSrcList, fsrc)
            if (match != null) {
                // Fields present in the backup object override the local ones; a key
                // absent from the source object keeps the local value, and a null
                // credential or identifier keeps the local one.
                deviceSrcList.remove(match)
                if (applySources) {
                    val merged = match.copy(
                        name = if (fs.has("name")) fsrc.name else match.name,
                        password = fsrc.password ?: match.password,
                        mac = fsrc.mac ?: match.mac,
                        stalkerSerialNumber = fsrc.stalkerSerialNumber ?: match.stalkerSerialNumber,
                        stalkerDeviceId = fsrc.stalkerDeviceId ?: match.stalkerDeviceId,
                        stalkerDeviceId2 = fsrc.stalkerDeviceId2 ?: match.stalkerDeviceId2,
                        stalkerSignature = fsrc.stalkerSignature ?: match.stalkerSignature,
                        userAgent = fsrc.userAgent ?: match.userAgent,
                        epgUrl = fsrc.epgUrl ?: match.epgUrl,
                        syncLive = if (fs.has("syncLive")) fsrc.syncLive else match.syncLive,
                        syncMovies = if (fs.has("syncMovies")) fsrc.syncMovies else match.syncMovies,
                        syncSeries = if (fs.has("syncSeries")) fsrc.syncSeries else match.syncSeries,
                        importPortalEpg = if (fs.has("importPortalEpg")) {
                            fsrc.importPortalEpg
                        } else {
                            match.importPortalEpg
                        },
                        preferHls = if (fs.has("preferHls")) fsrc.preferHls else match.preferHls,
                        livePrerollSecs = if (fs.has("livePrerollSecs")) {
                            fsrc.livePrerollSecs
                        } else {
                            match.livePrerollSecs
                        },
                        liveEnginePreference = if (fs.has("liveEnginePreference")) {
                            fsrc.liveEnginePreference
                        } else {
                            match.liveEnginePreference
                        },
                        liveLatencyMode = if (fs.has("liveLatencyMode")) {
                            fsrc.liveLatencyMode
                        } else {
                            match.liveLatencyMode
                        },
                        catchupTimezone = if (fs.has("catchupTimezone")) {
                            fsrc.catchupTimezone
                        } else {
                            match.catchupTimezone
                        },
                        catchupOffsetMin = if (fs.has("catchupOffsetMin")) {
                            fsrc.catchupOffsetMin
                        } else {
                            match.catchupOffsetMin
                        },
                        vodEnginePreference = if (fs.has("vodEnginePreference")) {
                            fsrc.vodEnginePreference
                        } else {
                            match.vodEnginePreference
                        },
                        liveTuneTimeoutSecs = if (fs.has("liveTuneTimeoutSecs")) {
                            fsrc.liveTuneTimeoutSecs
                        } else {
                            match.liveTuneTimeoutSecs
                        },
                        httpReferer = if (fs.has("httpReferer")) {
                            fsrc.httpReferer
                        } else {
                            match.httpReferer
                        },
                        liveLatencyCustomSecs = if (fs.has("liveLatencyCustomSecs")) {
                            fsrc.liveLatencyCustomSecs
                        } else {
                            match.liveLatencyCustomSecs
                        },
                        // Probed values: keep the local figure when it has one, else the
                        // backup's; the newer probe time wins.
                        maxConnections = if (match.maxConnections > 0) {
                            match.maxConnections
                        } else {
                            fsrc.maxConnections
                        },
                        maxConnectionsProbedAt = maxOf(
                            match.maxConnectionsProbedAt,
                            fsrc.maxConnectionsProbedAt,
                        ),
                        hlsSupported = if (match.hlsSupported != HlsSupport.UNKNOWN) {
                            match.hlsSupported
                        } else {
                            fsrc.hlsSupported
                        },
                    )
                    manager.sourceDao.update(merged)
                }
                sourceIdMap[fsrc.id] = match.id
            } else if (applySources) {
                // INSERT new, preserving the id when free; otherwise let the database
                // assign one. The new row starts with lastSyncAt cleared.
                val collides = fsrc.id <= 0 || usedSrcIds.contains(fsrc.id)
                val base = if (collides) fsrc.copy(id = 0) else fsrc
                // Cleared even when the backup carries a value.
                val row = base.copy(lastSyncAt = null)
                val localId = manager.sourceDao.insert(row)
                val landed = if (collides) localId else row.id
                usedSrcIds.add(landed)
                sourceIdMap[fsrc.id] = landed
            }
        }
        // Pass 3 — profile/source links are only restored when sources are applied.
        if (!applySources) return
        // A backup without a "links" array restores no links and does not fail.
        val links = root.optJSONArray("links") ?: JSONArray()
        for (i in 0 until links.length()) {
            val link = links.getJSONObject(i)
            // A link is dropped when either end has no mapping, for example when its source was
            // skipped as unrestorable. A link object missing either key throws from getLong.
            val pid = profileIdMap[link.getLong("profileId")] ?: continue
            val sid = sourceIdMap[link.getLong("sourceId")] ?: continue
            manager.sourceDao.link(ProfileSourceCrossRef(pid, sid))
        }
    }

    /** Record the backup profile at [ordinal] as the avatar source for [localProfileId]. */
    private fun claimedAvatar(ordinal: Int, localProfileId: Long) {
        // Stores the raw backup JSON for the profile, paired with its device id.
        restoredAvatars.add(localProfileId to fileProfiles.getJSONObject(ordinal))
    }
}
