/*
 * Provides a comparator that sorts episode entities by their episode number.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.EpisodeEntity

// Orders episodes by ascending episode number.
class EpisodeNumberComparator : Comparator<EpisodeEntity> {
    override fun compare(a: EpisodeEntity, b: EpisodeEntity): Int {
        val second = b.episodeNumber
        // Comparing episode 2 against episode 5 gives a negative result, so episode 2 comes first.
        return compareValues(a.episodeNumber, second)
    }
}
