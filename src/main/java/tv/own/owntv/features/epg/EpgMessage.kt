/*
 * Messages for the EPG screen; only the query variant carries data.
 */
package tv.own.owntv.features.epg

sealed interface EpgMessage {
  data object AddPlaylist : EpgMessage

  data object CreateProfile : EpgMessage

  data object MismatchedIds : EpgMessage

  /** No channels matched [query]. */
  data class NoChannelsForQuery(val query: String) : EpgMessage
}
