/*
 * States that summarise an EPG match; two carry data: the applied and review counts, or the
 * unmatched channel's name.
 */
package tv.own.owntv.features.epg

sealed interface EpgMatchSummary {

  data object AddPlaylist : EpgMatchSummary

  data object AllMatched : EpgMatchSummary

  data class AutoMatched(val applied: Int, val review: Int) : EpgMatchSummary

  data object CatchupUnavailable : EpgMatchSummary

  data object MatchedNoProgrammes : EpgMatchSummary

  data object NoData : EpgMatchSummary

  data class NoMatch(val channelName: String) : EpgMatchSummary
}
