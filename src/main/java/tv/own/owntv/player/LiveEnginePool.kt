package tv.own.owntv.player

/** Live engines for the multiview tiles, built on demand through [factory] and kept until released. */
class LiveEnginePool(private val factory: () -> LivePreviewEngine) {
    private val engines = mutableListOf<LivePreviewEngine>()

    /** The engine for tile [index], building missing ones. */
    fun engineFor(index: Int): LivePreviewEngine {
        while (engines.size <= index) engines += factory()
        return engines[index]
    }

    fun releaseAll() {
        engines.forEach { it.release() }
        engines.clear()
    }
}
