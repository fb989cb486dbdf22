package tv.own.owntv.core.profile

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.core.database.dao.FavoriteDao
import tv.own.owntv.core.database.dao.HistoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.ProgressDao
import tv.own.owntv.core.database.dao.TombstoneDao
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.util.Pin

/**
 * Creates, edits, switches and deletes profiles. Everything a profile owns (favourites, history,
 * progress, customisations, sources) is keyed by its id, so switching is only a new active id.
 */
class ProfileManager(
    private val context: Context,
    private val profileDao: ProfileDao,
    private val settings: SettingsRepository,
    private val favoriteDao: FavoriteDao,
    private val historyDao: HistoryDao,
    private val progressDao: ProgressDao,
    private val tombstoneDao: TombstoneDao,
) {
    suspend fun switchTo(profileId: Long) = settings.setActiveProfile(profileId)

    /** A profile without a PIN always passes. */
    fun verifyPin(profile: ProfileEntity, pin: String): Boolean =
        profile.pinHash == null || Pin.verify(pin, profile.pinHash)

    /** A blank name becomes [defaultName]; a blank PIN means none. */
    suspend fun create(name: String, avatarId: Int, isKids: Boolean, pin: String?, defaultName: String): Long =
        profileDao.insert(
            ProfileEntity(
                name = name.trim().ifBlank { defaultName },
                avatarId = avatarId,
                isKids = isKids,
                pinHash = pin?.takeIf { it.isNotBlank() }?.let(Pin::hash),
            ),
        )

    /** [pin]: null keeps the stored PIN, "" removes it, digits replace it. */
    suspend fun edit(profile: ProfileEntity, name: String, avatarId: Int, isKids: Boolean, pin: String?) {
        profileDao.update(
            profile.copy(
                name = name.trim().ifBlank { profile.name },
                avatarId = avatarId,
                isKids = isKids,
                pinHash = when {
                    pin == null -> profile.pinHash
                    pin.isBlank() -> null
                    else -> Pin.hash(pin)
                },
            ),
        )
    }

    /**
     * Removes the profile with its favourites, history, progress, deletion tombstones and picture;
     * the active one hands over to the oldest left.
     */
    suspend fun delete(profile: ProfileEntity) {
        profileDao.delete(profile)
        favoriteDao.clearProfile(profile.id)
        historyDao.clearProfile(profile.id)
        progressDao.clearProfile(profile.id)
        tombstoneDao.deleteForProfiles(listOf(profile.id))
        profile.avatarPath?.let { withContext(Dispatchers.IO) { File(it).delete() } }
        if (settings.activeProfileIdNow() == profile.id) {
            profileDao.getAllOnce().firstOrNull()?.let { settings.setActiveProfile(it.id) }
        }
    }

    /** Copies [source] into the app's own files as the profile's picture. */
    suspend fun setCustomAvatar(profile: ProfileEntity, source: File) {
        val target = withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "avatars").apply { mkdirs() }
            // A new name per picture, so an image loader never shows the old one from its cache.
            File(dir, "profile_${profile.id}_${System.currentTimeMillis()}.${source.extension}").also {
                source.copyTo(it, overwrite = true)
                profile.avatarPath?.let { old -> File(old).delete() }
            }
        }
        profileDao.update(profile.copy(avatarPath = target.absolutePath))
    }

    suspend fun clearCustomAvatar(profile: ProfileEntity) {
        profile.avatarPath?.let { withContext(Dispatchers.IO) { File(it).delete() } }
        profileDao.update(profile.copy(avatarPath = null))
    }
}

/** The gate asks who is watching when there is a choice to make or a PIN to check. */
fun profileGateRequired(profiles: List<ProfileEntity>): Boolean =
    profiles.size > 1 || profiles.any { it.pinHash != null }

/**
 * The shell may compose once the profiles have loaded ([profiles] non-null) and, where the gate is
 * required, the active profile is the one this session authenticated.
 */
fun shellMayCompose(
    profiles: List<ProfileEntity>?,
    activeProfileId: Long?,
    authenticatedProfileId: Long?,
    gateRequired: Boolean,
): Boolean = profiles != null &&
    (!gateRequired || (activeProfileId != null && activeProfileId == authenticatedProfileId))
