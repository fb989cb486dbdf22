/*
 * Declares the suspending reads this sports code draws on: a fingerprint string, guide programmes
 * for a time range, channels found by guide key or by name words, and descriptions by id.
 */
package tv.own.owntv.core.sports

import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeLite

interface WatchData {
    suspend fun fingerprint(): String
    suspend fun programmes(from: Long, to: Long, minStop: Long): List<EpgProgrammeLite>
    suspend fun channelsForGuideKeys(epgKeys: Set<String>): Map<String, List<ChannelEntity>>
    suspend fun channelsNamingAll(words: List<String>): List<ChannelEntity>
    suspend fun channelsNamingAny(words: List<String>): List<ChannelEntity>
    suspend fun descriptions(ids: List<Long>): Map<Long, String>
}
