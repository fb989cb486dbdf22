package tv.own.owntv.player

/** Every engine, for the activity to stop and release them together. */
class PlaybackEngines(
    val vod: OwnTVPlayer,
    val live: LivePreviewEngine,
    val liveEnginePool: LiveEnginePool,
    val hero: HeroPreviewEngine,
) {
    fun stopAll() {
        vod.stop()
        live.stop()
        liveEnginePool.releaseAll()
        hero.stop()
    }
}
