package tv.own.owntv.player

/**
 * Which recovery rung a frozen-picture retry climbs, given how many frozen-run
 * episodes preceded it: 1 or fewer reconnects, 2 uses a fresh decoder, more
 * switches to the other engine.
 */
object FrozenPictureLadder {
    enum class Rung { RECONNECT, FRESH_DECODER, OTHER_ENGINE }

    /**
     * Zero or negative counts also reconnect, and every count above 2 stays on OTHER_ENGINE.
     */
    fun rungFor(hits: Int): Rung =
        if (hits <= 1) Rung.RECONNECT
        else if (hits == 2) Rung.FRESH_DECODER
        else Rung.OTHER_ENGINE
}
