package tv.own.owntv.features.epg

import tv.own.owntv.core.database.entity.EpgProgrammeEntity

/** Access-ordered LRU of per-row programme lists, capped at 240 rows. */
class EpgRowCache : LinkedHashMap<String, List<EpgProgrammeEntity>>(
    64, 0.75f, true,
) {
    /**
     * Evicts the least recently accessed row once an insert makes size 241.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, List<EpgProgrammeEntity>>?,
    ): Boolean = size > 240
}
