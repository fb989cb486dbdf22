package tv.own.owntv.core.home

/**
 * Loads the source ids of [profileId] as a set.
 */
internal class HomeFeedReaderAllIdsAsync(
    private val reader: HomeFeedReader,
    private val profileId: Long,
) {
    /**
     * toSet drops any duplicate ids returned by the query.
     */
    suspend fun load(): Set<Long> =
        reader.sourceDao.sourceIdsForProfile(profileId).toSet()
}
