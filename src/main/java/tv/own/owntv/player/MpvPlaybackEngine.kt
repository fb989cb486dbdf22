package tv.own.owntv.player

/** The main player seen as the mpv surface's engine: the HUD drives the player through it. */
class MpvPlaybackEngine(private val player: OwnTVPlayer) : PlaybackEngine by player {
    /** Skips back to the item's start. */
    fun previous() {
        player.seekBy(-player.position.value)
    }
}
