package tv.own.owntv.player

/** What typing a channel number did: the channel it tuned, or no channel with that number. */
sealed interface DirectTuneResult {
    data class Tuned(val info: DirectTuneChannelInfo) : DirectTuneResult
    data class NotFound(val number: Int) : DirectTuneResult
}
