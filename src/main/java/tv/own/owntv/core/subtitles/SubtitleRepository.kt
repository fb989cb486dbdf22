package tv.own.owntv.core.subtitles

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.dao.SubtitleDao
import tv.own.owntv.core.database.entity.SubtitleCacheEntity
import tv.own.owntv.core.database.entity.SubtitleLinkEntity
import tv.own.owntv.core.database.entity.SubtitleSelectionEntity
import tv.own.owntv.core.database.entity.SubtitleTimingEntity
import tv.own.owntv.core.settings.SettingsRepository

/** One search hit of the subtitle service. */
data class SubtitleHit(val fileId: Long, val language: String, val release: String, val fileName: String, val hashMatch: Boolean)

/** A refused request: [code] 401 is an expired session, 406 the daily limit. */
class SubtitleServiceException(val code: Int, message: String) : IOException(message) {
    val limitReached: Boolean get() = code == 406
    val sessionExpired: Boolean get() = code == 401
}

/**
 * The subtitle service (reached at the server URL setting, with the API key setting) and the
 * subtitle files kept on the device with their links to what each profile watched.
 */
class SubtitleRepository(
    private val context: Context,
    private val settings: SettingsRepository,
    private val subtitleDao: SubtitleDao,
    private val http: OkHttpClient,
) {
    /** What the service said is left of today's downloads, and when it resets. */
    data class Quota(val remaining: Int, val reset: String?)

    private val json = "application/json".toMediaType()

    private suspend fun call(path: String, build: Request.Builder.(String) -> Unit): JSONObject = withContext(Dispatchers.IO) {
        val base = settings.openSubtitlesServerUrl.first().trimEnd('/')
        val request = Request.Builder().header("Api-Key", settings.openSubtitlesApiKey.first())
            .apply { build("$base/$path") }.build()
        http.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (!response.isSuccessful) throw SubtitleServiceException(response.code, runCatching { JSONObject(text).optString("message") }.getOrDefault(""))
            JSONObject(text.ifBlank { "{}" })
        }
    }

    suspend fun login(username: String, password: String): String =
        call("login") { url(it).post(JSONObject().put("username", username).put("password", password).toString().toRequestBody(json)) }
            .getString("token")

    /** [languages] empty searches every language; a [hash] match ranks first. */
    suspend fun search(query: String, languages: List<String>, hash: String?): List<SubtitleHit> {
        val data = call("subtitles") {
            url(it.toHttpUrl().newBuilder().addQueryParameter("query", query)
                .addQueryParameter("languages", languages.joinToString(","))
                .apply { if (hash != null) addQueryParameter("moviehash", hash) }.build())
        }.getJSONArray("data")
        return List(data.length()) { i ->
            data.getJSONObject(i).let {
                SubtitleHit(it.getLong("file_id"), it.getString("language"), it.optString("release"), it.getString("file_name"), it.optBoolean("hash_match"))
            }
        }
    }

    /** Downloads [hit] into the cache (once per file id) and returns the file and the quota left. */
    suspend fun download(hit: SubtitleHit, token: String): Pair<SubtitleCacheEntity, Quota?> {
        subtitleDao.findByOpenSubFileId(hit.fileId)?.takeIf { File(it.localFile).exists() }?.let {
            subtitleDao.touchCache(it.id, System.currentTimeMillis())
            return it to null
        }
        val answer = call("download") {
            header("Authorization", "Bearer $token")
            url(it).post(JSONObject().put("file_id", hit.fileId).toString().toRequestBody(json))
        }
        val target = File(cacheDir(), "${hit.fileId}_${hit.fileName}")
        withContext(Dispatchers.IO) {
            http.newCall(Request.Builder().url(answer.getString("link")).build()).execute().use { r ->
                if (!r.isSuccessful) throw SubtitleServiceException(r.code, "Download failed")
                target.outputStream().use { out -> r.body.byteStream().copyTo(out) }
            }
        }
        val entry = SubtitleCacheEntity(openSubtitlesFileId = hit.fileId, localFile = target.absolutePath)
        return entry.copy(id = subtitleDao.insertCache(entry)) to
            Quota(answer.getInt("remaining"), answer.optString("reset_time").ifBlank { null })
    }

    /** Copies a local subtitle file into the cache, or takes the copy last used of a file of that name. */
    suspend fun importLocal(file: File): SubtitleCacheEntity {
        if (file.extension.lowercase() !in setOf("srt", "vtt", "ass", "ssa")) throw IOException("Not a subtitle file: ${file.name}")
        // Copies are named local_<time>_<name>; the pattern escapes the name's own LIKE characters.
        val pattern = "%local\\_%\\_" + file.name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        subtitleDao.findLocalByFileName(pattern)
            ?.takeIf { File(it.localFile).run { exists() && name.substringAfter('_').substringAfter('_') == file.name } }
            ?.let {
                subtitleDao.touchCache(it.id, System.currentTimeMillis())
                return it
            }
        val target = File(cacheDir(), "local_${System.currentTimeMillis()}_${file.name}")
        withContext(Dispatchers.IO) { file.copyTo(target, overwrite = true) }
        val entry = SubtitleCacheEntity(localFile = target.absolutePath)
        return entry.copy(id = subtitleDao.insertCache(entry))
    }

    /** Links the cached file to the content and selects it for the profile. */
    suspend fun link(target: SubtitleController.Context, cache: SubtitleCacheEntity, key: String, language: String?, release: String?, query: String?) {
        val link = SubtitleLinkEntity(
            profileId = target.profileId, subtitleCacheId = cache.id, mediaType = target.mediaType, mediaId = target.mediaId,
            contentKey = target.contentKey, subtitleKey = key, language = language, releaseLabel = release,
            fileName = File(cache.localFile).name, searchQuery = query,
        )
        subtitleDao.insertLink(link)
        val linkId = subtitleDao.linksForType(target.profileId, target.mediaType).first { it.subtitleKey == key && it.contentKey == target.contentKey }.id
        subtitleDao.upsertSelection(SubtitleSelectionEntity(target.profileId, target.contentKey, key, subtitleLinkId = linkId))
    }

    /** The subtitle the profile chose for the content, while its file is kept; it is marked used. */
    suspend fun chosen(target: SubtitleController.Context): LinkedSubtitle? =
        subtitleDao.linksForContent(target.profileId, target.contentKey).firstOrNull { it.localFile?.let { f -> File(f).exists() } == true }
            ?.also { subtitleDao.touchCache(it.subtitleCacheId!!, System.currentTimeMillis()) }

    suspend fun timingOffset(target: SubtitleController.Context, subtitleKey: String): Int =
        subtitleDao.timingOffset(target.profileId, target.contentKey, subtitleKey) ?: 0

    suspend fun setTimingOffset(target: SubtitleController.Context, subtitleKey: String, offsetMs: Int) =
        subtitleDao.upsertTiming(SubtitleTimingEntity(target.profileId, target.contentKey, subtitleKey, offsetMs))

    suspend fun saved(profileId: Long, mediaType: String): List<LinkedSubtitle> = subtitleDao.linksForType(profileId, mediaType)

    /** Unlinks a saved subtitle from the profile; the file goes once nothing links it. */
    suspend fun delete(profileId: Long, cacheId: Long) {
        subtitleDao.clearSelectionsForCache(profileId, cacheId)
        subtitleDao.deleteLinksForProfile(profileId, cacheId)
        deleteUnlinked(profileId, cacheId)
    }

    /** Unlinks every subtitle of [mediaType] from the profile; each file goes once nothing links it. */
    suspend fun deleteType(profileId: Long, mediaType: String) {
        for (cacheId in subtitleDao.cacheIdsForType(profileId, mediaType)) {
            subtitleDao.clearSelectionsForCache(profileId, cacheId)
            subtitleDao.deleteLinksForProfileAndType(profileId, cacheId, mediaType)
            deleteUnlinked(profileId, cacheId)
        }
    }

    private suspend fun deleteUnlinked(profileId: Long, cacheId: Long) {
        if (subtitleDao.linkCountForCacheOtherProfiles(cacheId, profileId) + subtitleDao.linkCountForCache(cacheId, profileId) > 0) return
        subtitleDao.cacheById(cacheId)?.let { withContext(Dispatchers.IO) { File(it.localFile).delete() } }
        subtitleDao.deleteCache(cacheId)
    }

    private fun cacheDir() = File(context.filesDir, "subtitles").apply { mkdirs() }
}
