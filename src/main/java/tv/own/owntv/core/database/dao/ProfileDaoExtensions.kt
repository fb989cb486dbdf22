package tv.own.owntv.core.database.dao

/** Returns [preferredId] if that profile exists, otherwise the first stored profile's id; null for negative ids. */
suspend fun ProfileDao.resolveExistingProfileId(preferredId: Long): Long? {
    if (preferredId < 0L) return null
    // The first profile returned by getAllOnce is the fallback, so an empty table gives null.
    getById(preferredId)?.let { return it.id }
    return getAllOnce().firstOrNull()?.id
}
