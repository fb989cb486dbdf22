package tv.own.owntv.core.backup

/** Deletes both the metadata match and the metadata cache entry for every touched key. */
internal suspend fun deleteTouchedEntries(manager: BackupManager, touched: Set<String>) {
    // An empty set deletes nothing; each key's match goes before its cache entry.
    for (k in touched) {
        manager.metadataDao.deleteMatch(k)
        manager.metadataDao.deleteCache(k)
    }
}
